/*
 * Tests the tickers dialog, the sound, vibration and flashlight preference dialogs, and what
 * active tickers do while the metronome runs. Private state that ReflectionHelpers reaches is the
 * only view into each ticker: a part's audioTrack and its left volume, the flashlight's capture
 * request builder, and the metronome's executorService. Every buffer written to an AudioTrack is
 * recorded in `written` through ShadowAudioTrack's listener. Flashlight tests install a fake back
 * camera with a flash through the shadow CameraManager, and ShadowCameraDevice replaces a null
 * session handler. Timed checks move the main looper clock with idleFor and poll with waitFor,
 * because ticks run on the metronome's pool.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import mnlk.bandtronome.metronome.ticker.FlashlightTicker;
import mnlk.bandtronome.metronome.ticker.GeneratedSoundTicker;
import mnlk.bandtronome.metronome.ticker.SoundTickerType;
import mnlk.bandtronome.metronome.ticker.Ticker;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.metronome.ticker.preferences.FlashlightTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.SoundTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.VibrationTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ui.ChooseTickerDialogFragment;
import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.SoundUtils;

/** The tickers dialog, the tickers' preference dialogs and what each ticker does on a beat. */
@org.robolectric.annotation.Config(shadows = TickersTest.ShadowCameraDevice.class)
public class TickersTest extends AppTest {
    /** A real camera device takes a null handler as the calling thread's looper; Robolectric's does not. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
        /**
         * A null handler is replaced by one on the calling thread's looper so session callbacks
         * get delivered; a given handler is passed on unchanged.
         */
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** What was written to each AudioTrack, that is the sound it plays. */
    private final Map<AudioTrack, byte[]> written = new ConcurrentHashMap<>();

    @Test(timeout = 60_000)
    public void tickersDialogSwitchesTickersAndTheirPreferenceButtons() throws Exception {
        // Without a back camera with flash, the flashlight checkbox would be disabled.
        giveTheDeviceABackCameraWithFlash();
        View dialog = openTickers();
        View soundPrefs = dialog.findViewById(R.id.tickers_sound_prefs);
        View vibrationPrefs = dialog.findViewById(R.id.tickers_vibration_prefs);
        View flashlightPrefs = dialog.findViewById(R.id.tickers_flashlight_prefs);
        // a fresh install ticks with text and sound, as main and sub tickers
        for (int box : new int[]{R.id.tickers_text_checkbox_main, R.id.tickers_text_checkbox_sub,
                R.id.tickers_sound_checkbox_main, R.id.tickers_sound_checkbox_sub}) {
            assertTrue(((CheckBox) dialog.findViewById(box)).isChecked());
        }
        // Only sound is active at first, so only its preference button is enabled.
        assertTrue(soundPrefs.isEnabled());
        assertFalse(vibrationPrefs.isEnabled());
        assertFalse(flashlightPrefs.isEnabled());

        click(dialog, R.id.tickers_text_checkbox_main);
        click(dialog, R.id.tickers_text_checkbox_sub);
        // With both text boxes cleared, the tick and subtick texts are hidden but keep their
        // layout space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_metronome_tick).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_metronome_subtick).getVisibility());
        // the sound preferences stay on while either sound box is checked
        AudioTrack firstBeat = track(((WavTicker) soundTicker()).getMainTicker(1));
        // Clearing the main sound keeps the preferences enabled, because the sub sound is still
        // checked.
        click(dialog, R.id.tickers_sound_checkbox_main);
        assertTrue(soundPrefs.isEnabled());
        click(dialog, R.id.tickers_sound_checkbox_sub);
        assertFalse(soundPrefs.isEnabled());
        // the sound ticker is gone, with all of its tracks
        assertEquals(AudioTrack.STATE_UNINITIALIZED, firstBeat.getState());
        click(dialog, R.id.tickers_vibration_checkbox_main);
        click(dialog, R.id.tickers_flashlight_checkbox_main);
        click(dialog, R.id.tickers_led_checkbox_main);
        assertTrue(vibrationPrefs.isEnabled());
        assertTrue(flashlightPrefs.isEnabled());
        // The three new tickers were checked as main tickers only, and no sub ticker is left after
        // text and sound were cleared.
        assertEquals(EnumSet.of(TickerType.VIBRATION, TickerType.FLASHLIGHT, TickerType.NOTIFICATION_LED), Config.main_active_maintickers);
        assertTrue(Config.main_active_subtickers.isEmpty());

        // the LED flashes white on the first beat, green on the others
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Start time of the first beat; the second beat falls 500 ms later.
        long beat = SystemClock.uptimeMillis();
        click(R.id.toggleButton_metronome_toggle_metronome);
        waitFor(() -> led(notifications) == 0xFFFFFFFF);
        // Advances the looper to the second beat, whose LED colour differs from the first beat's.
        idleFor(beat + 500 - SystemClock.uptimeMillis());
        waitFor(() -> led(notifications) == 0xFF00FF00);
    }

    /**
     * With no FEATURE_CAMERA_FLASH on the device, the flashlight box is disabled.
     */
    @Test
    public void flashlightNeedsAFlashThePermissionAndACamera() {
        assertFalse(openTickers().findViewById(R.id.tickers_flashlight_checkbox_main).isEnabled());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        View dialog = openTickers();
        click(dialog, R.id.tickers_flashlight_checkbox_main);
        // With a flash but no camera permission, checking the box shows a toast, requests the
        // permission and leaves the ticker inactive.
        assertEquals("Camera permission missing", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ContextSingletons.getInstance().tickerProvider().isMainTickerActive(TickerType.FLASHLIGHT));

        // permitted, but no back camera with a flash is found
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Even with the permission, activation fails because the camera manager lists no camera.
        click(dialog, R.id.tickers_flashlight_checkbox_main);
        click(dialog, R.id.tickers_flashlight_checkbox_main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ContextSingletons.getInstance().tickerProvider().isMainTickerActive(TickerType.FLASHLIGHT));
    }

    @Test
    public void flashlightTurnedOffBeforeTheCameraOpensClosesIt() {
        giveTheDeviceABackCameraWithFlash();
        View dialog = openTickers();
        // Both clicks come before idle, so the ticker is turned off while the camera open is still
        // pending.
        dialog.findViewById(R.id.tickers_flashlight_checkbox_main).performClick();
        dialog.findViewById(R.id.tickers_flashlight_checkbox_main).performClick();
        idle();
        CameraDevice camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // The shadow records the last opened device; its closed flag shows the late-opened camera
        // was closed rather than kept.
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(camera), "closed"));
    }

    @Test
    public void soundPreferencesRestoredInANewProcessStillChangeTheSound() {
        openSoundPreferences();
        // the system ends the process in the background and later restores the page with its dialogs
        Bundle saved = new Bundle();
        // Saves the page's state, dialogs included, into the bundle before the activity is
        // destroyed.
        controller.pause().stop().saveInstanceState(saved).destroy();
        // The static recreating flags are reset to false as a new process would start them, so the
        // restore runs as a cold start from the bundle.
        ReflectionHelpers.setStaticField(MetronomeFragment.class, "isRecreating", false);
        ReflectionHelpers.setStaticField(BandtronomeActivity.class, "isRecreating", false);
        controller = Robolectric.buildActivity(BandtronomeActivity.class).setup(saved);
        activity = controller.get();
        idle();
        // The restored dialog, not a reopened one, must still update Config and swap the ticker.
        View prefs = activity.getFragment(SoundTickerPreferencesDialog.class).getView();
        click(prefs, R.id.prefs_ticker_sound_toggleButton_wav_wood_block);
        assertEquals(SoundTickerType.WAV_WOOD_BLOCK, Config.ticker_sound_type);
        assertTrue(soundTicker() instanceof WavTicker);
    }

    @Test
    public void soundPreferencesPickTheSoundAndTheNotesItPlays() {
        // Keeps the last buffer written to each track, so each part's sound can be compared.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.put(track, data));
        View prefs = openSoundPreferences();
        // Clave is the sound selected on a fresh install.
        assertTrue(((ToggleButton) prefs.findViewById(R.id.prefs_ticker_sound_toggleButton_wav_clave)).isChecked());
        // notes are for the generated sound only
        assertEquals(View.GONE, prefs.findViewById(R.id.prefs_ticker_sound_textView_note).getVisibility());
        click(prefs, R.id.prefs_ticker_sound_toggleButton_wav_wood_block);
        assertEquals(SoundTickerType.WAV_WOOD_BLOCK, Config.ticker_sound_type);
        WavTicker wav = (WavTicker) soundTicker();
        // The first-beat part was rebuilt with the wood block's first-beat sample data.
        assertArrayEquals(SoundUtils.readWav(activity.getAssets(), "sound/wood_block_first.wav").data,
                written.get(track(wav.getMainTicker(1))));

        click(prefs, R.id.prefs_ticker_sound_toggleButton_generated);
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.prefs_ticker_sound_textView_note).getVisibility());
        // Default notes for the generated sound: E5 for main beats, G#5 for the first beat, D5 for
        // subticks.
        assertEquals("E5", text(prefs, R.id.prefs_ticker_sound_textView_note));
        assertEquals("G#5", text(prefs, R.id.prefs_ticker_sound_textView_note_first));
        assertEquals("D5", text(prefs, R.id.prefs_ticker_sound_textView_note_sub));
        // down to C4, the lowest, then up to A4
        for (int i = 0; i < 20; i++) {
            click(prefs, R.id.prefs_ticker_sound_button_note_minus);
        }
        assertEquals("C4", text(prefs, R.id.prefs_ticker_sound_textView_note));
        for (int i = 0; i < 9; i++) {
            click(prefs, R.id.prefs_ticker_sound_button_note_plus);
        }
        assertEquals("A4", text(prefs, R.id.prefs_ticker_sound_textView_note));
        GeneratedSoundTicker generated = (GeneratedSoundTicker) soundTicker();
        // Only the main note moved: main beats sound near 440 Hz (A4), while the first beat stays
        // near 831 Hz (G#5) and subticks near 587 Hz (D5). The 15 Hz tolerance covers the 10 Hz
        // step of counting crossings over 0.1 s.
        assertEquals(440, pitch(generated.getMainTicker(2)), 15);
        assertEquals(831, pitch(generated.getMainTicker(1)), 15);
        assertEquals(587, pitch(generated.getSubTicker(1)), 15);
    }

    @Test
    public void soundPreferencesSetTheThreeVolumesAndTheAccents() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.put(track, data));
        View prefs = openSoundPreferences();
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_sound_seekBar_volume)).setProgress(50);
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_sound_seekBar_volume_first)).setProgress(40);
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_sound_seekBar_volume_sub)).setProgress(30);
        // Slider positions 50, 40 and 30 become track volumes 0.5, 0.4 and 0.3 for the main, first
        // and sub parts.
        WavTicker wav = (WavTicker) soundTicker();
        assertEquals(0.5f, volume(wav.getMainTicker(2)), 0.001f);
        assertEquals(0.4f, volume(wav.getMainTicker(1)), 0.001f);
        assertEquals(0.3f, volume(wav.getSubTicker(1)), 0.001f);

        // without accents the first beat and the subticks sound as the other beats
        click(prefs, R.id.prefs_ticker_sound_checkBox_accent_first);
        click(prefs, R.id.prefs_ticker_sound_checkBox_accent_sub);
        assertFalse(Config.ticker_sound_accent_first || Config.ticker_sound_accent_sub);
        // Without the first-beat accent, its note buttons are disabled.
        assertFalse(prefs.findViewById(R.id.prefs_ticker_sound_button_note_first_plus).isEnabled());
        // Unaccented, all three parts write identical data.
        byte[] beat = written.get(track(wav.getMainTicker(2)));
        assertArrayEquals(beat, written.get(track(wav.getMainTicker(1))));
        assertArrayEquals(beat, written.get(track(wav.getSubTicker(1))));
    }

    @Test
    public void rebuiltSoundsKeepTheVolumeSlidersLevel() {
        ((SeekBar) activity.findViewById(R.id.seekBar_metronome_volume)).setProgress(25);
        // The main slider at 25 gives a level of 0.25 that rebuilt sounds must keep.
        View prefs = openSoundPreferences();
        // an accent rebuilds the clave sounds, a note the generated ones: main beats stay at 0.8 of 0.25
        click(prefs, R.id.prefs_ticker_sound_checkBox_accent_first);
        // 0.8 × 0.25 = 0.2: the main beat's volume after rebuilding because of the accent change.
        assertEquals(0.2f, volume(((WavTicker) soundTicker()).getMainTicker(2)), 0.001f);
        click(prefs, R.id.prefs_ticker_sound_toggleButton_generated);
        click(prefs, R.id.prefs_ticker_sound_button_note_plus);
        // The same 0.2 holds after a note change rebuilds the generated sounds.
        assertEquals(0.2f, volume(((GeneratedSoundTicker) soundTicker()).getMainTicker(2)), 0.001f);
    }

    @Test(timeout = 60_000)
    public void vibrationAndFlashlightLengthsFollowTheirPreferences() throws Exception {
        giveTheDeviceABackCameraWithFlash();
        View tickers = openTickers();
        // vibration and flashlight only: the text ticker's subticks sleep, which moves the clock
        for (int box : new int[]{R.id.tickers_text_checkbox_main, R.id.tickers_text_checkbox_sub,
                R.id.tickers_sound_checkbox_main, R.id.tickers_sound_checkbox_sub,
                R.id.tickers_vibration_checkbox_main, R.id.tickers_flashlight_checkbox_main}) {
            // Each click toggles a box: text and sound go off, vibration and flashlight come on as
            // main tickers.
            click(tickers, box);
        }
        click(tickers, R.id.tickers_vibration_prefs);
        View prefs = activity.getFragment(VibrationTickerPreferencesDialog.class).getView();
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_vibration_seekbar_length_amount)).setProgress(50);
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_vibration_seekbar_modifier_first)).setProgress(70);
        // The modifier label is the slider position minus 50: 70 shows +20%, and 30 for the
        // flashlight shows -20%.
        assertEquals("50%", text(prefs, R.id.prefs_ticker_vibration_textview_length_amount));
        assertEquals("+20%", text(prefs, R.id.prefs_ticker_vibration_textview_modifier_first));
        // Closes the vibration dialog before the flashlight's is opened from the same tickers
        // dialog.
        click(prefs, R.id.prefs_ticker_vibration_button_close);
        click(tickers, R.id.tickers_flashlight_prefs);
        prefs = activity.getFragment(FlashlightTickerPreferencesDialog.class).getView();
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_flashlight_seekbar_length_amount)).setProgress(40);
        ((SeekBar) prefs.findViewById(R.id.prefs_ticker_flashlight_seekbar_modifier_first)).setProgress(30);
        assertEquals("40%", text(prefs, R.id.prefs_ticker_flashlight_textview_length_amount));
        assertEquals("-20%", text(prefs, R.id.prefs_ticker_flashlight_textview_modifier_first));

        // at 120 bpm a beat lasts 500 ms: vibration 50 % of it, 20 % longer on the first beat;
        // flash 40 % of it, 20 % shorter on the first beat
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        FlashlightTicker flashlight = (FlashlightTicker) ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.FLASHLIGHT);
        long beat = SystemClock.uptimeMillis();
        click(R.id.toggleButton_metronome_toggle_metronome);
        // First beat: the vibration is 500 × 50% × 1.2 = 300 ms, and the flash has been switched
        // on.
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300 && flashOn(flashlight));
        // The flash's end is scheduled only once its ticker task finishes, so the test waits for
        // the pool before moving the clock.
        awaitTickers();
        // The first flash lasts 500 × 40% × 0.8 = 160 ms, so it is still on at 120 ms and off by
        // 180 ms.
        idleFor(120);
        assertTrue(flashOn(flashlight));
        idleFor(60);
        assertFalse(flashOn(flashlight));

        // Moves to the second beat, 500 ms after the start.
        idleFor(beat + 500 - SystemClock.uptimeMillis());
        // A plain beat vibrates 500 × 50% = 250 ms and flashes 500 × 40% = 200 ms: on at 170 ms,
        // off by 230 ms.
        waitFor(() -> shadowOf(vibrator).getMilliseconds() == 250 && flashOn(flashlight));
        awaitTickers();
        idleFor(170);
        assertTrue(flashOn(flashlight));
        idleFor(60);
        assertFalse(flashOn(flashlight));
    }

    /**
     * Opens the dialog through the page's menu and idles so its fragment view exists.
     */
    private View openTickers() {
        shadowOf(activity).clickMenuItem(R.id.menu_metronome_tickers);
        idle();
        return activity.getFragment(ChooseTickerDialogFragment.class).getView();
    }

    private View openSoundPreferences() {
        click(openTickers(), R.id.tickers_sound_prefs);
        return activity.getFragment(SoundTickerPreferencesDialog.class).getView();
    }

    /**
     * Looked up afresh on each call, because the provider's sound ticker changes class when the
     * sound type changes.
     */
    private static Ticker soundTicker() {
        return ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND);
    }

    /** The AudioTrack behind one part (first, main or sub sound) of a sound ticker. */
    private static AudioTrack track(Runnable soundPart) {
        // Each sound part is a Runnable that holds its own track in a private audioTrack field.
        return ReflectionHelpers.getField(soundPart, "audioTrack");
    }

    private static float volume(Runnable soundPart) {
        // Reads the track's left channel volume field.
        return ReflectionHelpers.getField(track(soundPart), "mLeftVolume");
    }

    /** Hz of the 0.1 s of 16-bit tone written to a part's track, by its rising zero crossings. */
    private double pitch(Runnable soundPart) {
        // The buffer is 16-bit PCM; each sample is read as a little-endian pair of bytes.
        byte[] pcm = written.get(track(soundPart));
        int rising = 0;
        for (int i = 2; i + 1 < pcm.length; i += 2) {
            // The low byte is masked to stay unsigned, and the high byte carries the sign.
            short before = (short) ((pcm[i - 2] & 0xff) | (pcm[i - 1] << 8));
            short now = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            // Counts only negative-to-nonnegative steps, which happen once per cycle of the tone.
            if (before < 0 && now >= 0) {
                rising++;
            }
        }
        // Crossings over 0.1 s times ten: for example, 44 crossings give 440 Hz.
        return rising / 0.1;
    }

    private static void click(View root, int id) {
        // Every click is followed by idle so the work it posts on the main looper has run before
        // any check.
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * The flashlight needs all three: the flash feature, the camera permission, and camera "0"
     * facing back with a flash and one 640x480 output size.
     */
    private void giveTheDeviceABackCameraWithFlash() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the tickers already running on the pool (a flash schedules its end when done). */
    private static void awaitTickers() throws InterruptedException {
        // The pool reports how many tasks are running; zero means every started tick has finished.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(ContextSingletons.getInstance().metronome(), "executorService");
        waitFor(() -> pool.getActiveCount() == 0);
    }

    private static boolean flashOn(FlashlightTicker flashlight) {
        CaptureRequest.Builder request = ReflectionHelpers.getField(flashlight, "builder");
        // The flash counts as on while the request's flash mode is FLASH_MODE_TORCH.
        return request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH;
    }

    private static int led(NotificationManager notifications) {
        // Reads the colour of notification 1234, or 0 while no such notification exists.
        Notification led = shadowOf(notifications).getNotification(1234);
        return led == null ? 0 : led.ledARGB;
    }

    /** Ticks run on the ticker pool: waits (bounded) for their effect to reach the main thread. */
}
