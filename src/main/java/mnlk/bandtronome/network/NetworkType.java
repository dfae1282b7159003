/*
 * Lists the transports; createClient builds no client for UNSET.
 */
package mnlk.bandtronome.network;

public enum NetworkType {
    WIFI, AD_HOC, BLUETOOTH, UNSET
}
