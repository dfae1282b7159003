/*
 * Connects a client to a Wi-Fi server over plain TCP sockets: the base Client calls
 * getNewClientSocket and the stream getters, which read hostAddress and hostPort. Subclasses must
 * therefore set both fields before a connection is made. Local and host addresses are reported as
 * IP text.
 */
package mnlk.bandtronome.network.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.NetworkType;

public abstract class WifiClient extends Client<Socket> {
    private static final String TAG = WifiClient.class.getName();

    /**
     * Set by subclasses; while it is null, getHostname reports no host.
     */
    protected InetAddress hostAddress;
    protected int hostPort;

    @Override
    public String getHostname() {
        if (hostAddress != null) {
            return hostAddress.getHostAddress();
        }
        return null;
    }

    @Override
    protected Socket getNewClientSocket() throws IOException {
        Socket socket = new Socket(hostAddress, hostPort);
        // Keep-alive lets TCP probe an idle connection, so a peer that has gone away is eventually
        // detected.
        socket.setKeepAlive(true);
        return socket;
    }

    @Override
    protected DataInputStream getDataInputStream(Socket clientSocket) throws IOException {
        return new DataInputStream(clientSocket.getInputStream());
    }

    @Override
    protected DataOutputStream getDataOutputStream(Socket clientSocket) throws IOException {
        return new DataOutputStream(clientSocket.getOutputStream());
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.WIFI;
    }

    @Override
    public String getLocalAddress() {
        return getLocalIpAddress();
    }

    protected String getLocalIpAddress() {
        // WifiManager gives the Wi-Fi address as an int, which Formatter.formatIpAddress turns
        // into dotted IPv4 text.
        WifiManager wm = (WifiManager) ContextSingletons.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }
}
