/*
 * Turns a press-and-hold on a view into repeated clicks: clickListener fires at once on touch
 * down, again after initialInterval, and then at a shrinking interval until the finger lifts or
 * the touch is cancelled. A self-reposting Runnable on a Handler drives the repeats, and onTouch
 * starts it and removes it.
 */
package mnlk.bandtronome.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RepeatListener implements View.OnTouchListener {

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the listener, so
     * construct it on the UI thread.
     */
    private Handler handler = new Handler();
    private final View.OnClickListener actionUpListener;
    private final View.OnClickListener clickListener;
    private View downView;
    private final int normalInterval;
    private final int minimalInterval = 10;
    private int initialInterval;
    private int currentInterval;

    private Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before updateInterval means this delay uses the interval from before the
            // shrink; with normalInterval 100 the gaps run 100, 96, 92, 88 ms and stop shrinking
            // at 10.
            handler.postDelayed(this, currentInterval);
            updateInterval();
            clickListener.onClick(downView);
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, @NonNull View.OnClickListener clickListener, @Nullable View.OnClickListener actionUpListener) {
        if (clickListener == null)
            throw new IllegalArgumentException("null runnable");
        if (initialInterval < 0 || normalInterval < 0)
            throw new IllegalArgumentException("negative interval");

        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.currentInterval = normalInterval;
        this.clickListener = clickListener;
        this.actionUpListener = actionUpListener;
    }

    // Shortens the repeat interval by 4 % per repeat, down to minimalInterval
    private void updateInterval() {
        if (currentInterval > minimalInterval) {
            int newInterval = (int) (currentInterval * 0.96);
            if (newInterval < minimalInterval) {
                currentInterval = minimalInterval;
            } else {
                currentInterval = newInterval;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(handlerRunnable);
                handler.postDelayed(handlerRunnable, initialInterval);
                downView = view;
                clickListener.onClick(view);
                // Returning true consumes the touch, so an OnClickListener set on the view itself
                // does not fire; clicks come only from clickListener.
                return true;
            case MotionEvent.ACTION_UP:
                if (actionUpListener != null) actionUpListener.onClick(view);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(handlerRunnable);
                // Resetting to normalInterval makes the next hold start slow again.
                currentInterval = normalInterval;
                downView = null;
                return true;
        }
        return false;
    }

}
