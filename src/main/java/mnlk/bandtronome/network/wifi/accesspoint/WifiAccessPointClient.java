/*
 * Discovered servers are collected in foundServers, keyed by service name, and the whole name list
 * is posted to the listener's choose-server dialog after each change. searchServers clears that
 * map before starting discovery. connectToChosenServer checks the chosen name's version, moves to
 * CONNECTING, stops discovery and resolves the stored info. On resolution it sets hostAddress and
 * hostPort and calls connectToHost on the UI thread. Closing the dialog and disconnecting both
 * stop discovery, and stopDiscovery tolerates discovery that is not running.
 */
package mnlk.bandtronome.network.wifi.accesspoint;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.wifi.WifiClient;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Wi-Fi client for phones on the same access point. Servers are found by DNS-SD; the chosen one is
 * resolved to its host and port, and WifiClient connects over TCP. NsdManager calls its listeners
 * on its own thread, so what reaches the listener or connects is posted to the UI thread.
 */
public class WifiAccessPointClient extends WifiClient {
    private static final String TAG = WifiAccessPointClient.class.getName();

    private final NsdManager nsdManager = (NsdManager) ContextSingletons.getInstance().getSystemService(Context.NSD_SERVICE);
    /**
     * A concurrent map, since the discovery callbacks write it on NsdManager's thread while
     * searchServers, connectToChosenServer and disconnectClient clear or read it from their
     * callers' thread.
     */
    private final Map<String, NsdServiceInfo> foundServers = new ConcurrentHashMap<>();

    private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            Log.d(TAG, "Discovery started");
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.d(TAG, "Discovery stopped");
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Discovery failed: " + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Stopping discovery failed: " + errorCode);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Service found: " + serviceInfo.getServiceName());
            // Only names with the app's prefix are kept, and only while SEARCHING, so services
            // found after a server was chosen are ignored.
            if (getState() == ClientState.SEARCHING && serviceInfo.getServiceName().startsWith(Constants.SERVICE_NAME)) {
                // Keyed by name, so a service reported twice replaces its earlier entry instead of
                // being listed twice.
                foundServers.put(serviceInfo.getServiceName(), serviceInfo);
                showFoundServers();
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Service lost: " + serviceInfo.getServiceName());
            // The dialog is updated only when a listed server actually left and the client is
            // still searching.
            if (foundServers.remove(serviceInfo.getServiceName()) != null && getState() == ClientState.SEARCHING) {
                showFoundServers();
            }
        }
    };

    private void showFoundServers() {
        // The names are copied here, before posting, so the UI thread gets a fixed list; their
        // order is the map's, not the order of discovery.
        ArrayList<String> names = new ArrayList<>(foundServers.keySet());
        ContextSingletons.getInstance().activity().runOnUiThread(() -> listener.showOrUpdateChooseServerDialog(names));
    }

    @Override
    public void searchServers() {
        // Drops servers left from an earlier search.
        foundServers.clear();
        nsdManager.discoverServices(Constants.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @Override
    public void connectToChosenServer(String chosenServer) {
        // On a version mismatch only a toast is shown: the state stays SEARCHING and discovery
        // keeps running, so another server can be picked.
        if (!Utils.checkVersion(chosenServer)) {
            Toast.makeText(ContextSingletons.getInstance(), R.string.network_version_mismatch_client,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // CONNECTING is set before discovery stops, so late onServiceFound calls already fail the
        // SEARCHING check.
        changeState(ClientState.CONNECTING);
        stopDiscovery();
        nsdManager.resolveService(foundServers.get(chosenServer), new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolving " + serviceInfo.getServiceName() + " failed: " + errorCode);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Resolved " + serviceInfo.getHost() + ":" + serviceInfo.getPort());
                // Both fields are set on NsdManager's thread before connectToHost is posted, which
                // reads them on the UI thread.
                hostAddress = serviceInfo.getHost();
                hostPort = serviceInfo.getPort();
                ContextSingletons.getInstance().activity().runOnUiThread(() -> connectToHost());
            }
        });
    }

    private void stopDiscovery() {
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException e) {
            // Discovery was not running.
            Log.d(TAG, "Cannot stop discovery: " + e.toString());
        }
    }

    @Override
    public void handleDialogDismiss() {
        // Only discovery stops; foundServers keeps its entries.
        stopDiscovery();
    }

    @Override
    public void disconnectClient() {
        stopDiscovery();
        foundServers.clear();
    }
}
