package mnlk.bandtronome.metronome.ticker;

/**
 * The tickers shown return a separate runnable when tick is 1.
 */
public interface MainTicker extends Ticker {

    /**
     * Get main ticker.
     *
     * @param tick - main tick number
     * @return runnable to execute
     */
    Runnable getMainTicker(int tick);
}
