/*
 * Chooses the sound source for the SOUND ticker: one of two wav samples or generated sound.
 */
package mnlk.bandtronome.metronome.ticker;

public enum SoundTickerType {
    WAV, WAV_WOOD_BLOCK, GENERATED
}
