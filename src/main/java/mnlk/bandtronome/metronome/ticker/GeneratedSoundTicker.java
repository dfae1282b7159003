/*
 * Plays synthesized sine beeps for metronome ticks through three AudioTrack-backed tickers: one
 * for tick 1, one for the other main ticks and one for sub ticks. Each ticker builds its tone
 * once, when it is constructed, from the tone and accent settings in Config. Changed settings are
 * therefore heard only after recreateTickers. Each volume is that ticker's configured level times
 * the master volume, applied at construction and after every rebuild.
 */
package mnlk.bandtronome.metronome.ticker;

import android.media.AudioFormat;

import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.SoundUtils;
import mnlk.bandtronome.util.Utils;

public class GeneratedSoundTicker implements mnlk.bandtronome.metronome.ticker.MainTicker,
        mnlk.bandtronome.metronome.ticker.SubTicker {
    private MainTicker mainTicker = new MainTicker();
    private FirstTicker firstTicker = new FirstTicker();
    private SubTicker subTicker = new SubTicker();

    private static final String TAG = GeneratedSoundTicker.class.getName();

    GeneratedSoundTicker() {
        setVolume(Config.main_volume);
    }

    public void setVolume(float volume) {
        mainTicker.setVolume(Config.ticker_sound_volume_main * volume);
        firstTicker.setVolume(Config.ticker_sound_volume_main_first * volume);
        subTicker.setVolume(Config.ticker_sound_volume_sub * volume);
    }

    @Override
    public void start() {

    }

    @Override
    public Runnable getMainTicker(int tickNo) {
        if (tickNo == 1) {
            return firstTicker;
        } else {
            return mainTicker;
        }
    }

    @Override
    public Runnable getSubTicker(int subNo) {
        // subNo is ignored, so every sub tick plays the same sound.
        return subTicker;
    }

    @Override
    public boolean runSubTickerOnMainTick() {
        return false;
    }

    @Override
    public void stop() {

    }

    public void recreateTickers() {
        // The old tracks are released before the new ones are built. The new tracks need their
        // volume set again.
        mainTicker.destroy();
        firstTicker.destroy();
        subTicker.destroy();

        mainTicker = new MainTicker();
        firstTicker = new FirstTicker();
        subTicker = new SubTicker();
        setVolume(Config.main_volume);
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


    public class MainTicker extends AbstractGeneratedSoundTicker {

        @Override
        public SoundUtils.SoundFile getSound() {
            return generateSound(numSamples, Utils.getFrequencyForTone(Config.ticker_sound_tone_main), sampleRate);
        }
    }

    public class SubTicker extends AbstractGeneratedSoundTicker {

        @Override
        public SoundUtils.SoundFile getSound() {
            // With the sub accent off, sub ticks use the main tone.
            if (Config.ticker_sound_accent_sub) {
                return generateSound(numSamples, Utils.getFrequencyForTone(Config.ticker_sound_tone_sub), sampleRate);
            } else {
                return generateSound(numSamples, Utils.getFrequencyForTone(Config.ticker_sound_tone_main), sampleRate);
            }
        }

    }

    public class FirstTicker extends AbstractGeneratedSoundTicker {

        @Override
        public SoundUtils.SoundFile getSound() {
            if (Config.ticker_sound_accent_first) {
                return generateSound(numSamples, Utils.getFrequencyForTone(Config.ticker_sound_tone_main_first), sampleRate);
            } else {
                return generateSound(numSamples, Utils.getFrequencyForTone(Config.ticker_sound_tone_main), sampleRate);
            }
        }

    }

    public abstract class AbstractGeneratedSoundTicker extends AudiotrackTicker {

        AbstractGeneratedSoundTicker() {
            super(44100, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_OUT_MONO);
        }

        @Override
        protected int getAfterNumSamples(SoundUtils.SoundFile preFilledSoundFile) {
            // This is twice the sample count because each 16-bit mono sample takes two bytes.
            // AudiotrackTicker uses it as the track buffer size.
            return (int) Math.ceil(sampleRate * Constants.GENERATED_SOUND_DURATION) * 2;
        }

        @Override
        protected int getPreNumSamples() {
            // getSound runs while numSamples holds this value, so each tone is generated with this
            // many samples.
            return (int) Math.ceil(sampleRate * Constants.GENERATED_SOUND_DURATION);
        }
    }

    private SoundUtils.SoundFile generateSound(int numSamples, double freq, int sampleRate) {
        SoundUtils.SoundFile soundFile = new SoundUtils.SoundFile();

        double[] sample = new double[numSamples];
        // There are two bytes per sample, and each loop below writes two, so idx ends exactly at
        // the end of the array.
        byte[] generatedSnd = new byte[numSamples * 2];

        int idx = 0;
        int i = 0;

        for (i = 0; i < numSamples; i++) {
            // This is a sine wave at freq Hz. Sample i is sin(2 pi freq i / sampleRate), in the
            // range -1 to 1.
            sample[i] = Math.sin(2.0 * freq * Math.PI * i / sampleRate);
        }

        int soundLength = numSamples;
        // A tenth of the samples fades in and a tenth fades out, so 1000 samples give a ramp of
        // 100. Below 10 samples the ramp is 0 and only the middle loop runs, so nothing divides by
        // zero.
        int rampLength = soundLength / 10;
        // amplitude ramp as a percent of sample count

        for (i = 0; i < rampLength; ++i) { // Ramp amplitude up
            // The gain climbs as i / rampLength, from 0 on the first sample toward full scale at
            // the end of the ramp.
            double dVal = sample[i];
            // Ramp up to maximum
            final short val = (short) ((dVal * Short.MAX_VALUE * i / rampLength));

            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        // i carries on from the ramp-up loop and covers indices rampLength through soundLength -
        // rampLength - 1 at full scale.
        for (i = i; i < soundLength - rampLength; ++i) {
            // Max amplitude for most of the samples
            double dVal = sample[i];

            // scale to maximum amplitude
            final short val = (short) ((dVal * Short.MAX_VALUE));

            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        // The gain falls as (soundLength - i) / rampLength. With 1000 samples, index 900 gets
        // 100/100 and index 999 gets 1/100.
        for (i = i; i < soundLength; ++i) { // Ramp amplitude down
            double dVal = sample[i];
            // Ramp down to zero
            final short val = (short) ((dVal * Short.MAX_VALUE * (soundLength - i) / rampLength));

            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }

        soundFile.data = generatedSnd;
        return soundFile;
    }

}
