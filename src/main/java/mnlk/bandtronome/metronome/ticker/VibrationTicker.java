/*
 * Vibrates once per beat, with a length derived from tempo and time signature. getMainTicker
 * returns a first-tick runnable for tick 1 and a plain runnable for every other tick; the
 * first-tick one is scaled by a first-beat modifier from Config. Both are built once, reused for
 * every tick, and cancel vibration on destroy.
 */
package mnlk.bandtronome.metronome.ticker;

import android.content.Context;
import android.os.Vibrator;

import mnlk.bandtronome.util.Config;

public class VibrationTicker implements mnlk.bandtronome.metronome.ticker.MainTicker {

    private MainTicker mainTicker;
    private FirstTicker firstTicker;

    VibrationTicker(Context context) {
        mainTicker = new MainTicker(context);
        firstTicker = new FirstTicker(context);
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

    public static class FirstTicker extends AbstractVibrationTicker {

        FirstTicker(Context context) {
            super(context);
        }

        @Override
        protected float getTimeModifier() {
            return Config.ticker_vibration_length_modifier_first;
        }
    }

    public static class MainTicker extends AbstractVibrationTicker {

        public MainTicker(Context context) {
            super(context);
        }

        @Override
        protected float getTimeModifier() {
            return 1.0f;
        }
    }

    public static abstract class AbstractVibrationTicker implements Runnable {

        private Vibrator vibrator;

        AbstractVibrationTicker(Context context) {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        protected abstract float getTimeModifier();

        @Override
        public void run() {
            vibrator.vibrate(getVibrationTime());
        }

        /**
         * Works in milliseconds. It takes 60000 / bpm, scales that to the signature's base note,
         * takes a fraction of it, caps it at the full beat, raises it to at least the configured
         * minimum and finally multiplies by the modifier. E.g. 120 bpm, base 8, amount 0.2 and
         * minimum 30 give 500 → 250 → 50 → 50 → 50, and 75 on tick 1 with a first modifier of 1.5.
         * Because the modifier comes after the cap, the first tick can vibrate longer than a beat.
         */
        private long getVibrationTime() {
            long subticTime = 60000 / Config.metronome_bpm;
            long tickertime = subticTime * 4 / Config.metronome_time_signature_base;
            long vibrationTime = (long) (tickertime * Config.ticker_vibration_length_amount);
            vibrationTime = Math.min(vibrationTime, tickertime);
            vibrationTime = Math.max(vibrationTime, Config.ticker_vibration_length_min);
            return (long) (vibrationTime * getTimeModifier());
        }

        public void destroy() {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
