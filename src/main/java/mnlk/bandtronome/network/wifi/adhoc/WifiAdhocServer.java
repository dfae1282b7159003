package mnlk.bandtronome.network.wifi.adhoc;

import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.wifi.accesspoint.WifiAccessPointServer;

/**
 * Server on a Wi-Fi network the phones form among themselves. Works like the access-point server
 * (TCP plus DNS-SD); only the reported type differs, so the page recreates an ad hoc server.
 */
public class WifiAdhocServer extends WifiAccessPointServer {
    @Override
    public NetworkType getNetworkType() {
        return NetworkType.AD_HOC;
    }
}
