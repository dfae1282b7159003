/*
 * Plays wav samples from the app's assets for main ticks and sub ticks. Three inner players share
 * the outer object's asset manager and current sound: one for tick 1, one for the other main ticks
 * and one for sub ticks. Each player picks its file name from the sound and Config's accent flags.
 * Changing the sound or destroying tears all three down together, setVolume keeps their levels in
 * the per-role ratios from Config, and runSubTickerOnMainTick returns false.
 */
package mnlk.bandtronome.metronome.ticker;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.util.Log;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.SoundUtils;

public class WavTicker implements mnlk.bandtronome.metronome.ticker.MainTicker,
        mnlk.bandtronome.metronome.ticker.SubTicker {
    private static final String TAG = WavTicker.class.getName();

    private AssetManager assetManager;
    private MainTicker mainTicker;
    private FirstTicker firstTicker;
    private SubTicker subTicker;
    private Sound sound;

    WavTicker(Sound sound) {
        Log.d(TAG,"init wavticker for " + sound);

        this.sound = sound;
        assetManager = ContextSingletons.getInstance().getAssets();

        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
        subTicker = new SubTicker();

        setVolume(Config.main_volume);
    }

    /**
     * Only the two wav settings map to a sound; GENERATED or any other value leaves it null and
     * nothing changes. The players are rebuilt only when the sound actually differs.
     */
    public void updateSound(SoundTickerType soundTickerType) {
        Sound newSound = null;
        switch (soundTickerType) {
            case WAV:
                newSound = Sound.CLAVE;
                break;
            case WAV_WOOD_BLOCK:
                newSound = Sound.WOOD_BLOCK;
                break;
            default:
        }

        if (newSound != null && this.sound != newSound) {
            this.sound = newSound;
            recreateTickers();
        }
    }

    /**
     * Destroys and rebuilds all three players, then applies Config.main_volume again to the new
     * instances.
     */
    public void recreateTickers() {
        mainTicker.destroy();
        mainTicker = null;
        firstTicker.destroy();
        firstTicker = null;
        subTicker.destroy();
        subTicker = null;

        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
        subTicker = new SubTicker();
        setVolume(Config.main_volume);
    }

    /**
     * Each role's level is its Config volume times the given master volume, e.g. 0.8 × 0.5 = 0.4
     * for the main ticker.
     */
    public void setVolume(float volume) {
        mainTicker.setVolume(Config.ticker_sound_volume_main * volume);
        firstTicker.setVolume(Config.ticker_sound_volume_main_first * volume);
        subTicker.setVolume(Config.ticker_sound_volume_sub * volume);
    }

    /**
     * Tick 1 gets the first-tick player and every other tick gets the plain one; all sub ticks
     * share one player.
     */
    @Override
    public Runnable getMainTicker(int currentTick) {
        if (currentTick == 1) {
            return firstTicker;
        }
        return mainTicker;
    }

    @Override
    public Runnable getSubTicker(int currentTick) {
        return subTicker;
    }

    @Override
    public void destroy() {
        mainTicker.destroy();
        mainTicker = null;
        firstTicker.destroy();
        firstTicker = null;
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
        return false;
    }

    /**
     * filename is the base of the asset path; the players add "sound/" in front, an optional
     * "_first" or "_sub" suffix and ".wav".
     */
    public enum Sound {
        CLAVE("clave"),
        WOOD_BLOCK("wood_block");

        private final String filename;

        Sound(String filename) {
            this.filename = filename;
        }
    }

    public class MainTicker extends AbstractWavTicker {
        @Override
        public SoundUtils.SoundFile getSound() {
            return SoundUtils.readWav(assetManager, "sound/" + sound.filename + ".wav");
        }
    }

    /**
     * With the accent flag on and sound CLAVE this reads "sound/clave_first.wav"; with it off, it
     * reads the same file as the main ticker.
     */
    public class FirstTicker extends AbstractWavTicker {
        @Override
        public SoundUtils.SoundFile getSound() {
            if (Config.ticker_sound_accent_first) {
                return SoundUtils.readWav(assetManager, "sound/" + sound.filename + "_first.wav");
            } else {
                return SoundUtils.readWav(assetManager, "sound/" + sound.filename + ".wav");
            }
        }
    }

    public class SubTicker extends AbstractWavTicker {
        @Override
        public SoundUtils.SoundFile getSound() {
            if (Config.ticker_sound_accent_sub) {
                return SoundUtils.readWav(assetManager, "sound/" + sound.filename + "_sub.wav");
            } else {
                return SoundUtils.readWav(assetManager, "sound/" + sound.filename + ".wav");
            }
        }
    }

    /**
     * Every file is played as 44100 Hz, 16-bit PCM mono; getPreNumSamples returns 0 and
     * getAfterNumSamples returns the file's dataSize.
     */
    public abstract class AbstractWavTicker extends AudiotrackTicker {

        AbstractWavTicker() {
            super(44100, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_OUT_MONO);
        }

        @Override
        protected int getPreNumSamples() {
            return 0;
        }

        @Override
        protected int getAfterNumSamples(SoundUtils.SoundFile sound) {
            return sound.dataSize;
        }
    }
}
