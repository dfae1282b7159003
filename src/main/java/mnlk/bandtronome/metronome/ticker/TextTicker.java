/*
 * Shows the beat on screen: the main tick writes its number into one TextView, and the sub tick
 * shows "+" in another view for half a subtick before clearing it. Every view change is posted to
 * the activity's UI thread, while the runnables themselves run on whichever thread calls them.
 * runSubTickerOnMainTick is true, and each main tick also runs the sub tick itself on the same
 * thread after posting its number.
 */
package mnlk.bandtronome.metronome.ticker;

import android.os.SystemClock;
import android.widget.TextView;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.metronome.Metronome;

public class TextTicker implements mnlk.bandtronome.metronome.ticker.MainTicker,
        mnlk.bandtronome.metronome.ticker.SubTicker {
    private static final String TAG = TextTicker.class.getName();

    private SubTicker subTicker;
    private TextView mainTextView;

    TextTicker() {
        subTicker = new SubTicker();
    }

    /**
     * The view is read when getMainTicker builds a MainTicker, so a new view takes effect from the
     * next tick.
     */
    public void updateMainTickerTextView(TextView mainTextView) {
        this.mainTextView = mainTextView;
    }

    public void updateSubTickerTextView(TextView subTextView) {
        subTicker.setTextView(subTextView);
    }

    @Override
    public Runnable getMainTicker(int currentTick) {
        // Each tick gets a fresh runnable carrying its own number, so a text update still queued
        // on the UI thread is not overwritten by a later tick.
        return new MainTicker(currentTick);
    }

    @Override
    public Runnable getSubTicker(int currentTick) {
        return subTicker;
    }

    @Override
    public void destroy() {
        subTicker.destroy();
        subTicker = null;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean runSubTickerOnMainTick() {
        return true;
    }

    public class MainTicker implements Runnable {

        private ChangeTextViewRunnable textViewRunnable;
        private int currentTick;

        public MainTicker(int currentTick) {
            this.currentTick = currentTick;
            textViewRunnable = new ChangeTextViewRunnable();
            textViewRunnable.setTextView(mainTextView);
        }

        @Override
        public void run() {
            textViewRunnable.setText(currentTick + "");
            ContextSingletons.getInstance().activity().runOnUiThread(textViewRunnable);
            runSubTick();
        }

        /**
         * After destroy the sub ticker is null, and main ticks then update only the number.
         */
        private void runSubTick() {
            if (subTicker != null) {
                subTicker.run();
            }
        }
    }

    public class SubTicker implements Runnable {
        private Metronome metronome;
        private ChangeTextViewRunnable setTextViewRunnable;
        private ChangeTextViewRunnable resetTextViewRunnable;

        SubTicker() {
            metronome = ContextSingletons.getInstance().metronome();
            setTextViewRunnable = new ChangeTextViewRunnable();
            setTextViewRunnable.setText("+");

            resetTextViewRunnable = new ChangeTextViewRunnable();
            resetTextViewRunnable.setText("");
        }

        /**
         * Blocks the calling thread for subtickDurationMillis / 2 between showing and clearing the
         * mark, e.g. 250 ms for a 500 ms subtick. The activity is looked up again after the sleep
         * because it may be null by then, in which case the clear is skipped.
         */
        @Override
        public void run() {
            ContextSingletons.getInstance().activity().runOnUiThread(setTextViewRunnable);
            SystemClock.sleep(metronome.subtickDurationMillis / 2);
            if(ContextSingletons.getInstance().activity() != null) {
                ContextSingletons.getInstance().activity().runOnUiThread(resetTextViewRunnable);
            }
        }

        public void setTextView(TextView textView) {
            setTextViewRunnable.setTextView(textView);
            resetTextViewRunnable.setTextView(textView);
        }

        public void destroy() {
            metronome = null;
        }
    }

    /**
     * Holds a settable text and view. run does nothing while no view is set, so ticks that come
     * before the views are attached change nothing.
     */
    public static class ChangeTextViewRunnable implements Runnable {
        private TextView textView;
        private String text = "";

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            if (textView != null) {
                textView.setText(text);
            }
        }
    }
}
