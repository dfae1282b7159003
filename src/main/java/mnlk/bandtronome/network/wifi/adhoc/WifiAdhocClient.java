package mnlk.bandtronome.network.wifi.adhoc;

import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.wifi.accesspoint.WifiAccessPointClient;

/**
 * Client on a Wi-Fi network the phones form among themselves. Works like the access-point client
 * (DNS-SD discovery plus TCP); only the reported type differs, so the page recreates an ad hoc
 * client.
 */
public class WifiAdhocClient extends WifiAccessPointClient {
    @Override
    public NetworkType getNetworkType() {
        return NetworkType.AD_HOC;
    }
}
