/*
 * Flashes the notification LED once per beat by posting a lights-only notification and cancelling
 * it shortly after. getMainTicker hands out one of two long-lived runnables: a white one for tick
 * 1 and a green one for every other tick. Both post under notification id 1234, so either
 * runnable's cancel removes the same notification. Each runnable owns its own manager handle,
 * notification and cancel handler, and destroy tears both down; start and stop do nothing.
 */
package mnlk.bandtronome.metronome.ticker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;

public class NotificationLedTicker implements mnlk.bandtronome.metronome.ticker.MainTicker {

    private MainTicker mainTicker;
    private FirstTicker firstTicker;

    /**
     * Both runnables are built once here and reused for every tick, so each one's notification is
     * changed in place rather than rebuilt.
     */
    NotificationLedTicker() {
        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
    }

    @Override
    public Runnable getMainTicker(int currentTick) {
        if (currentTick == 1) {
            return firstTicker;
        }
        return mainTicker;
    }

    @Override
    public void destroy() {
        mainTicker.destroy();
        mainTicker = null;
        firstTicker.destroy();
        firstTicker = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Accent for the first tick of the bar: it sets the notification's colour to white before
     * posting it.
     */
    public static class FirstTicker extends AbstractNotificationLedTicker {

        @Override
        public void ledOn() {
            notification.ledARGB = Color.WHITE;
            notificationManager.notify(1234, notification);
        }
    }

    public static class MainTicker extends AbstractNotificationLedTicker {

        @Override
        public void ledOn() {
            notification.ledARGB = Color.GREEN;
            notificationManager.notify(1234, notification);
        }

    }

    /**
     * run posts the notification and then queues the cancel 25 ms later, a little longer than the
     * LED's 20 ms on-time, so each tick shows as one short flash.
     */
    public static abstract class AbstractNotificationLedTicker implements Runnable {
        protected NotificationManager notificationManager;
        protected Notification notification;
        private Handler ledOffHandler;

        /**
         * The notification carries only an icon and light settings; FLAG_SHOW_LIGHTS is what makes
         * ledARGB and the on/off times apply. The handler comes from the no-argument Handler
         * constructor, so it delivers on the looper of the thread running this constructor.
         */
        AbstractNotificationLedTicker() {
            notificationManager = (NotificationManager) ContextSingletons.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new Notification();
            notification.ledARGB = Color.WHITE;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.icon = R.drawable.blank;
            notification.ledOnMS = 20;
            notification.ledOffMS = 1000;
            ledOffHandler = new LedOffHandler(notificationManager);
        }

        @Override
        public void run() {
            ledOn();
            ledOff();
        }

        public abstract void ledOn();

        public void ledOff() {
            ledOffHandler.sendEmptyMessageDelayed(0, 25);
        }

        public void destroy() {
            // Drops a cancel that is still pending so it cannot run after the fields are cleared,
            // and cancels the notification now in its place.
            ledOffHandler.removeMessages(0);
            notificationManager.cancel(1234);
            ledOffHandler = null;
            notificationManager = null;
            notification = null;
        }

        /**
         * Static and given only the manager, so a queued cancel holds no reference to the ticker
         * runnable. It cancels id 1234 for any message it receives.
         */
        private static class LedOffHandler extends Handler {
            NotificationManager notificationManager;

            LedOffHandler(NotificationManager notificationManager) {
                this.notificationManager = notificationManager;
            }

            @Override
            public void handleMessage(Message msg) {
                notificationManager.cancel(1234);
            }
        }
    }
}
