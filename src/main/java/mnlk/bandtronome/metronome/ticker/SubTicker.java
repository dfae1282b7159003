/*
 * Ticker that also hands out a runnable for sub ticks, plus the runSubTickerOnMainTick flag.
 */
package mnlk.bandtronome.metronome.ticker;

public interface SubTicker extends Ticker {
    Runnable getSubTicker(int currentTick);

    boolean runSubTickerOnMainTick();
}
