/*
 * Single-method hook that hands one value of type T to a receiver.
 */
package mnlk.bandtronome.util;

public interface Callback<T> { void accept(T callbackParameter); }
