/*
 * Builds one static-mode AudioTrack that holds a whole sound and replays it on each run.
 * Construction calls three subclass hooks in order: a sample count, then the sound, then the final
 * buffer size. The sound is written to the track once. A failure is logged and leaves the track
 * null, and setVolume and destroy both tolerate that.
 */
package mnlk.bandtronome.metronome.ticker;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import mnlk.bandtronome.util.SoundUtils;

public abstract class AudiotrackTicker implements Runnable {

    private static final String TAG = AudiotrackTicker.class.getName();

    protected int sampleRate = 44100;
    protected int encoding;
    protected int channels;

    private AudioTrack audioTrack;
    protected int numSamples;

    /**
     * createSounds runs inside this constructor and calls the subclass hooks, so those hooks must
     * not depend on fields that a subclass constructor sets. sampleRate, encoding and channels are
     * already assigned at that point.
     */
    AudiotrackTicker(int sampleRate, int encoding, int channels) {
        this.sampleRate = sampleRate;
        this.encoding = encoding;
        this.channels = channels;
        createSounds();
    }

    public void setVolume(float volume) {
        // No track when its creation failed or after destroy.
        if (audioTrack == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        } else {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    public void destroy() {
        AudioTrack oldAt = audioTrack;
        // Clearing the field before the release makes later setVolume calls return early instead
        // of touching a released track.
        audioTrack = null;
        releaseAudioTrack(oldAt);
    }

    public void run() {
        SoundUtils.playSound(audioTrack);
    }

    private void createSounds() {
        numSamples = getPreNumSamples();

        SoundUtils.SoundFile sound = getSound();

        // getSound reads numSamples as getPreNumSamples set it. The value set here only sizes the
        // track buffer below.
        numSamples = getAfterNumSamples(sound);

        Log.d(TAG, "BufferSize: " + numSamples);
        try {
            int minBufSize = AudioTrack.getMinBufferSize(sampleRate, channels, encoding);

            Log.d(TAG, "min buffer: " + minBufSize);
            // getMinBufferSize returns a negative error code for a rejected format, and in that
            // case Math.max falls back to numSamples.
            AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channels,
                    encoding,
                    Math.max(minBufSize, numSamples),
                    AudioTrack.MODE_STATIC);

            at.write(sound.data, 0, sound.data.length);
            audioTrack = at;
        } catch (Exception e) {
            Log.e(TAG, "Exception while initializing Audiotrack:", e);
        }
    }

    private void releaseAudioTrack(AudioTrack track) {
        if (track != null) {
            track.release();
        }
    }

    protected abstract int getAfterNumSamples(SoundUtils.SoundFile preFilledSoundFile);
    protected abstract int getPreNumSamples();
    public abstract SoundUtils.SoundFile getSound();

}
