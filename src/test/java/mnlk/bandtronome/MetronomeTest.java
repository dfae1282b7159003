/*
 * Drives the metronome page through Robolectric and checks what it shows and plays: starting and
 * stopping with beat counting at 120 bpm, the server's lead, the tempo buttons and tap tempo with
 * their bounds, the time signature and subdivision dialogs, and the volume slider. Each test works
 * on the inherited activity. Helpers click or touch a view and then idle the main looper. Results
 * are read from view texts, Config fields and the AudioTrack objects behind the sound ticker,
 * which are taken by reflection. Timing tests move the paused clock with idleFor and then poll
 * with waitFor, because ticks run off the main thread.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.ReflectionHelpers;

import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.metronome.ui.ChooseSubdivisionDialogFragment;
import mnlk.bandtronome.metronome.ui.ChooseTimeSignatureDialogFragment;
import mnlk.bandtronome.network.ui.ChooseNetworkDialogFragment;
import mnlk.bandtronome.util.Config;

/** The metronome page: start and stop, tempo, time signature and subdivisions, volume. */
@org.robolectric.annotation.Config(shadows = MetronomeTest.ShadowClock.class)
public class MetronomeTest extends AppTest {
    /**
     * On a device a sleeping thread waits for the time to pass, while Robolectric's sleep moves the
     * clock on for every thread. Here a sleep off the main thread waits (bounded) for the test's
     * clock, so the text ticker's "+" does not push the metronome on by itself.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class ShadowClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // On the main thread the paused clock's own sleep is kept, which moves the shared
            // clock on as Robolectric normally does.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            // Elsewhere the thread parks in 1 ms steps until the test has moved uptime past the
            // target. The 5000-step cap bounds this to roughly five seconds of real time, so a 500
            // ms sleep returns once idleFor has moved uptime 500 ms on, or when the cap is hit.
            long until = SystemClock.uptimeMillis() + millis;
            for (int i = 0; i < 5000 && SystemClock.uptimeMillis() < until; i++) {
                LockSupport.parkNanos(1_000_000);
            }
        }
    }

    @Test(timeout = 60_000)
    public void toggleCountsBeatsOnTheTextTickerAndPlaysThemOnTheSoundTicker() throws Exception {
        // two subdivisions: one subtick between beats
        click(R.id.metronome_container_subdiv);
        click(activity.getFragment(ChooseSubdivisionDialogFragment.class).getView(), R.id.radioButton_subdivisions_2);
        TextView tick = activity.findViewById(R.id.textView_metronome_tick);
        // The listener is attached before the metronome starts, so every subtick text is recorded
        // even if the view is cleared again before the test looks.
        List<String> subticks = texts(activity.findViewById(R.id.textView_metronome_subtick));
        WavTicker sound = (WavTicker) ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND);
        // beatAt is the planned time of each beat, counted from the click that starts the
        // metronome. Each loop step adds 500 ms and idles only the gap left, so time already spent
        // in clicks and idles is not counted twice.
        long beatAt = SystemClock.uptimeMillis();

        click(R.id.toggleButton_metronome_toggle_metronome);
        waitFor(() -> "1".equals(tick.getText().toString()));
        // The first beat plays main ticker 1 (the first-beat sound), while ticker 2, the regular
        // beat sound, must still be stopped.
        waitFor(() -> track(sound.getMainTicker(1)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track(sound.getMainTicker(2)).getPlayState());
        // at 120 bpm a beat lasts 500 ms: the count runs 1..4 and starts again
        for (String beat : new String[]{"2", "3", "4", "1"}) {
            beatAt += 500;
            idleFor(beatAt - SystemClock.uptimeMillis());
            waitFor(() -> beat.equals(tick.getText().toString()));
        }
        // By now beats 2 to 4 have played the regular sound and the subdivisions the sub sound,
        // and the subtick view was given "+" at least once.
        waitFor(() -> track(sound.getMainTicker(2)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        waitFor(() -> track(sound.getSubTicker(1)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        assertTrue(subticks.contains("+"));

        click(R.id.toggleButton_metronome_toggle_metronome);
        // Two more seconds, four beat lengths, pass after stopping. The count must still read the
        // last beat, 1, and the running flag must be false.
        idleFor(2000);
        assertEquals("1", tick.getText().toString());
        assertFalse(ContextSingletons.getInstance().metronome().running);
    }

    @Test(timeout = 60_000)
    public void onTheServerTheFirstBeatFallsAfterItsLead() throws Exception {
        // the server page makes a Wi-Fi server (not started yet); its metronome starts 50 ms ahead
        selectSection(1);
        click(activity.getFragment(ChooseNetworkDialogFragment.class).getView(), R.id.network_wifi_button);
        selectSection(0);
        WavTicker sound = (WavTicker) ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND);
        // The metronome's private executor is read by reflection, so the test can wait until every
        // task submitted by the toggle has completed.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ContextSingletons.getInstance().metronome(), "executorService");

        click(R.id.toggleButton_metronome_toggle_metronome);
        waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        // With the pool drained, nothing has sounded yet: the first beat waits for the 50 ms lead,
        // which passes only when the test moves the clock on.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track(sound.getMainTicker(1)).getPlayState());
        idleFor(50);
        waitFor(() -> track(sound.getMainTicker(1)).getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    @Test
    public void tempoButtonsHoldAndTapTempoSetTheBpmAndItsName() {
        TextView bpm = activity.findViewById(R.id.textView_metronome_bpm_value);
        TextView tempo = activity.findViewById(R.id.textView_metronome_tempo);
        View up = activity.findViewById(R.id.button_metronome_bpm_up);
        assertEquals("120", bpm.getText().toString());

        // A short press steps once, 120 to 121, a tempo named Allegro.
        touch(up, MotionEvent.ACTION_DOWN);
        touch(up, MotionEvent.ACTION_UP);
        assertEquals("121", bpm.getText().toString());
        assertEquals("Allegro", tempo.getText().toString());
        // held: it keeps stepping (after 400 ms, then faster) until let go
        touch(up, MotionEvent.ACTION_DOWN);
        idleFor(1000);
        touch(up, MotionEvent.ACTION_UP);
        // The held result is read from Config because the exact count depends on the repeat
        // timing. Any value above 125 shows the button repeated more than the first steps.
        int held = Config.metronome_bpm;
        assertTrue(held > 125);
        // Another idle second after release must leave the value unchanged, which shows the
        // release stops the repeat.
        idleFor(1000);
        assertEquals(String.valueOf(held), bpm.getText().toString());

        // three taps 600 ms apart: 100 bpm
        for (int i = 0; i < 3; i++) {
            idleFor(600);
            click(R.id.metronome_container_bpm);
        }
        assertEquals("100", bpm.getText().toString());
        assertEquals("Andante", tempo.getText().toString());
        assertEquals(600, ContextSingletons.getInstance().metronome().tickDurationMillis);
    }

    @Test
    public void bpmStaysWithin10And500() {
        TextView bpm = activity.findViewById(R.id.textView_metronome_bpm_value);
        TextView tempo = activity.findViewById(R.id.textView_metronome_tempo);
        View down = activity.findViewById(R.id.button_metronome_bpm_down);
        // Ten seconds of holding down reach the 10 bpm floor, where the tempo name is empty.
        touch(down, MotionEvent.ACTION_DOWN);
        idleFor(10_000);
        touch(down, MotionEvent.ACTION_UP);
        assertEquals("10", bpm.getText().toString());
        assertEquals("", tempo.getText().toString());

        View up = activity.findViewById(R.id.button_metronome_bpm_up);
        touch(up, MotionEvent.ACTION_DOWN);
        idleFor(10_000);
        touch(up, MotionEvent.ACTION_UP);
        assertEquals("500", bpm.getText().toString());
        // taps 100 ms apart ask for 600 bpm, which is ignored
        touch(down, MotionEvent.ACTION_DOWN);
        touch(down, MotionEvent.ACTION_UP);
        // Taps 100 ms apart give 60000 / 100 = 600 bpm, above the 500 ceiling. Both the view and
        // Config keep 499.
        for (int i = 0; i < 3; i++) {
            idleFor(100);
            click(R.id.metronome_container_bpm);
        }
        assertEquals("499", bpm.getText().toString());
        assertEquals(499, Config.metronome_bpm);
    }

    @Test
    public void timeSignatureAndSubdivisionDialogsSetWhatThePageShows() {
        click(R.id.metronome_container_time_signature);
        View dialog = activity.getFragment(ChooseTimeSignatureDialogFragment.class).getView();
        ((Spinner) dialog.findViewById(R.id.spinner_time_signature_notes)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.spinner_time_signature_base)).setSelection(2);
        // Spinner position 2 in each gives 3 notes over base 8. Idling lets the selection
        // callbacks run before the dialog is closed.
        idle();
        click(dialog, R.id.button_time_signature_close);
        assertNull(activity.getFragment(ChooseTimeSignatureDialogFragment.class));
        assertEquals("3", ((TextView) activity.findViewById(R.id.textView_metronome_time_signature_notes)).getText().toString());
        assertEquals("8", ((TextView) activity.findViewById(R.id.textView_metronome_time_signature_base)).getText().toString());
        // 120 eighths a minute
        assertEquals(250, ContextSingletons.getInstance().metronome().tickDurationMillis);

        // on an eighth base only even subdivisions are offered; the one subdivision became two
        click(R.id.metronome_container_subdiv);
        dialog = activity.getFragment(ChooseSubdivisionDialogFragment.class).getView();
        // Odd subdivisions are hidden with GONE, not just disabled.
        for (int odd : new int[]{R.id.radioButton_subdivisions_1, R.id.radioButton_subdivisions_3, R.id.radioButton_subdivisions_5}) {
            assertEquals(View.GONE, dialog.findViewById(odd).getVisibility());
        }
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton_subdivisions_2)).isChecked());
        // Clicking the sextuplet image picks six and closes the dialog without a separate close
        // button.
        click(dialog, R.id.imageView_subdivisions_6);
        assertNull(activity.getFragment(ChooseSubdivisionDialogFragment.class));
        assertEquals(6, Config.metronome_subdivisions);
        ImageView image = activity.findViewById(R.id.imageView_metronome_subdivisions);
        // The page image is compared by the resource it was created from, not by pixels.
        assertEquals(R.drawable.note_sextuplet_white, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void volumeSliderSetsTheSoundTickersVolume() {
        ((SeekBar) activity.findViewById(R.id.seekBar_metronome_volume)).setProgress(25);
        // Progress 25 becomes 0.25, so the slider is read as a percentage.
        assertEquals(0.25f, Config.main_volume, 0.001f);
        WavTicker sound = (WavTicker) ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND);
        // each part at its own share (main 0.8, first 1, sub 0.6) of the slider
        assertEquals(0.2f, volume(sound.getMainTicker(2)), 0.001f);
        assertEquals(0.25f, volume(sound.getMainTicker(1)), 0.001f);
        assertEquals(0.15f, volume(sound.getSubTicker(1)), 0.001f);
    }

    /**
     * Looks the view up under the given root, such as a dialog's view, and idles so work posted by
     * the click handler runs before the caller asserts.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * Sends one touch event at the current uptime with equal down and event times, at coordinates
     * 0,0. Callers pair DOWN with UP themselves.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
        idle();
    }

    /** Every text the view is given from now on. */
    private static List<String> texts(TextView view) {
        // The returned list is live: the watcher keeps adding texts after this method returns, so
        // callers inspect it later.
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                texts.add(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        return texts;
    }

    /** The AudioTrack behind one part (first, main or sub sound) of a sound ticker. */
    private static AudioTrack track(Runnable soundPart) {
        return ReflectionHelpers.getField(soundPart, "audioTrack");
    }

    private static float volume(Runnable soundPart) {
        // Reads the track's private left-volume float by reflection. The tests compare it against
        // the slider value times each part's share.
        return ReflectionHelpers.getField(track(soundPart), "mLeftVolume");
    }

    /** Ticks run on the ticker pool: waits (bounded) for their effect to reach the main thread. */
}
