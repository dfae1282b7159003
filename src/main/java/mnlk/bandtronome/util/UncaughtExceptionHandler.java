/*
 * Chained crash handler that records that the app crashed and persists that setting before passing
 * the crash on. Errors while saving are only logged, and the finally block always hands the
 * exception to the wrapped handler so normal crash handling still takes place.
 */
package mnlk.bandtronome.util;

import android.util.Log;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = UncaughtExceptionHandler.class.getName();

    private final Thread.UncaughtExceptionHandler systemHandler;

    public UncaughtExceptionHandler(Thread.UncaughtExceptionHandler systemHandler) {
        this.systemHandler = systemHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Config.main_has_crashed_once = true;
            Config.storeUserSettings();

        } catch (Exception e) {
            Log.d(TAG, "Can't track crash:", e);
        }
        finally {
            systemHandler.uncaughtException(thread, throwable);
        }
    }
}
