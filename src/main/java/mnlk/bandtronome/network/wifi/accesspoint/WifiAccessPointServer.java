package mnlk.bandtronome.network.wifi.accesspoint;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.network.wifi.WifiServer;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Wi-Fi server for phones on the same access point. WifiServer holds the TCP side; this class
 * announces the server's port with DNS-SD, so clients find it by name. NsdManager calls its
 * listeners on its own thread, so their results are posted to the UI thread.
 */
public class WifiAccessPointServer extends WifiServer {
    private static final String TAG = WifiAccessPointServer.class.getName();

    private final NsdManager nsdManager = (NsdManager) ContextSingletons.getInstance().getSystemService(Context.NSD_SERVICE);
    private NsdManager.RegistrationListener registrationListener;

    @Override
    public void startServer() {
        // Opens the server socket on a free port and sets RUNNING.
        waitForClients();

        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(Utils.getCommonServerName(ContextSingletons.getInstance().activity()));
        serviceInfo.setServiceType(Constants.SERVICE_TYPE);
        serviceInfo.setPort(port);

        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo info) {
                Log.d(TAG, "Service registered: " + info.getServiceName());
                ContextSingletons.getInstance().activity().runOnUiThread(() ->
                        ContextSingletons.getInstance().listeners().serverStartSuccessful());
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "Service registration failed: " + errorCode);
                ContextSingletons.getInstance().activity().runOnUiThread(() -> {
                    ContextSingletons.getInstance().listeners().serverStartFailed();
                    changeState(ServerState.IDLE);
                });
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo info) {
                Log.d(TAG, "Service unregistered: " + info.getServiceName());
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "Service unregistration failed: " + errorCode);
            }
        };
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    @Override
    protected void shutdownServer() {
        unregisterService();
    }

    @Override
    protected void unregisterService() {
        try {
            nsdManager.unregisterService(registrationListener);
        } catch (IllegalArgumentException e) {
            // The listener was never registered, or is already unregistered.
            Log.d(TAG, "Cannot unregister service: " + e.toString());
        }
    }
}
