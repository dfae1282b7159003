/*
 * Plays a WAV asset as an endless loop through a static mono 16-bit AudioTrack. start() builds a
 * fresh track with createSounds() and plays it, doing nothing while already running. stop() stops
 * and releases that track and clears running, so a later start() builds a new one. destroy() only
 * releases the track and leaves running as it is.
 */
package mnlk.bandtronome.metronome;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.util.SoundUtils;

public class Noise {
    private static final String TAG = Noise.class.getName();

    private final int sampleRate = 44100;
    private final int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private final int channels = AudioFormat.CHANNEL_OUT_MONO;
    private AudioTrack audioTrack;
    private int bufferSize;
    private AssetManager assetManager;
    private boolean running = false;

    public Noise() {
        Log.d(TAG, "init noise");
        this.assetManager = ContextSingletons.getInstance().getAssets();
    }

    public void destroy() {
        // The field is cleared before the release, so a later stop() finds no track and does
        // nothing.
        AudioTrack audioTrackToRelease = audioTrack;
        audioTrack = null;
        releaseAudioTrack(audioTrackToRelease);
    }

    public void start() {
        if(running) {
            return;
        }

        // The field takes the result even when it is null, so a failed start leaves stop() with no
        // track to touch.
        AudioTrack newAudioTrack = createSounds();
        audioTrack = newAudioTrack;
        if(newAudioTrack == null) {
            return;
        }
        Log.d(TAG, "starting noise");
        running = true;
        SoundUtils.playSound(audioTrack);
    }

    public void stop() {
        if (audioTrack != null) {
            Log.d(TAG, "stopping noise");
            running = false;
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Create a static AudioTrack that loops the noise sample forever.
     *
     * @return the created Audiotrack, or null if it fails.
     */
    private AudioTrack createSounds() {
        SoundUtils.SoundFile soundFile = SoundUtils.readWav(assetManager, "sound/22khz.wav");


        // A loop count of -1 makes setLoopPoints repeat the section indefinitely.
        int loopCount = -1;

        Log.d(TAG, "BufferSize: " + soundFile.dataSize);
        try {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channels, encoding);
            Log.d(TAG, "min buffer: " + minSize);
            // Static mode needs room for the whole sample, but never less than the platform
            // minimum; a minimum of 4096 bytes and 8820 data bytes give 8820.
            bufferSize = Math.max(minSize, soundFile.dataSize);
            // Each 16-bit mono frame takes two bytes, so 8820 bytes give a loop end of 4410
            // frames.
            int loopFrames  = bufferSize / 2;
            AudioTrack newAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channels,
                    encoding,
                    bufferSize,
                    AudioTrack.MODE_STATIC);
            newAudioTrack.write(soundFile.data, 0, soundFile.data.length);

            newAudioTrack.setLoopPoints(0, loopFrames, loopCount);

            // setVolume exists only from API 21; older versions take separate left and right
            // gains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newAudioTrack.setVolume(0.5f);
            } else {
                newAudioTrack.setStereoVolume(0.5f, 0.5f);
            }

            return newAudioTrack;
        } catch (Exception e) {
            // Any exception is logged and turns into null, which start() treats as nothing to
            // play.
            Log.e(TAG, "Exception while initializing Audiotrack:", e);
        }
        return null;
    }

    private void releaseAudioTrack(AudioTrack audioTrack) {
        if(audioTrack != null) {
            audioTrack.release();
        }
    }
}
