/*
 * Unchecked exception for ticker errors, with an optional cause.
 */
package mnlk.bandtronome.metronome.ticker;

public class TickerException extends RuntimeException {

    public TickerException(String message) {
        super(message);
    }

    public TickerException(String message, Throwable cause) {
        super(message, cause);
    }
}
