/*
 * Lifecycle every ticker implements; the tickers shown leave start and stop empty and release
 * their resources in destroy.
 */
package mnlk.bandtronome.metronome.ticker;

public interface Ticker {
    void start();

    void stop();

    void destroy();
}
