/*
 * Every kind of ticker the provider can be asked for; TickerProvider builds no ticker for IMAGE or
 * BACKGROUND.
 */
package mnlk.bandtronome.metronome.ticker;

public enum TickerType {
    TEXT, IMAGE, BACKGROUND, SOUND, NOTIFICATION_LED, FLASHLIGHT, VIBRATION
}
