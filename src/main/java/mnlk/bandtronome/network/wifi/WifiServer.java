/*
 * Supplies the TCP socket operations that the base Server uses for Wi-Fi. It opens a listening
 * socket on a port the system picks, accepts connections with keep-alive and wraps their streams.
 * It also names clients and the host by address. The port to advertise is only known after the
 * socket is open, through getServerPort. The client list is built from the inherited clients
 * collection.
 */
package mnlk.bandtronome.network.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;

public abstract class WifiServer extends Server<ServerSocket, Socket> {
    public static final String TAG = WifiServer.class.getName();

    @Override
    public Collection<String> getClients() {
        // Returns a new list holding each connected socket's IP text, one entry per socket.
        // ServerControlFragment casts these entries to String.
        List<String> addresses = new LinkedList<>();
        for(Socket client : clients) {
            addresses.add(client.getInetAddress().getHostAddress());
        }
        return addresses;
    }

    // Port 0 lets the system pick any free port
    @Override
    public ServerSocket getNewServerSocket() throws IOException {
        return new ServerSocket(0);
    }

    @Override
    public int getServerPort(ServerSocket socket) {
        // Because the socket was bound to port 0, this is the only way to learn the actual port.
        return socket.getLocalPort();
    }

    @Override
    public Socket getNewConnection(ServerSocket serverSocket) throws IOException {
        // Blocks the calling thread until a client connects.
        Socket socket = serverSocket.accept();
        socket.setKeepAlive(true);
        return socket;
    }

    @Override
    public DataInputStream getDataInputStream(Socket socket) throws IOException {
        return new DataInputStream(socket.getInputStream());
    }

    @Override
    public DataOutputStream getDataOutputStream(Socket socket) throws IOException {
        return new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public String getClientName(Socket clientSocket) {
        // getHostName may do a reverse lookup and falls back to the address text, so both parts
        // can show the same IP.
        return clientSocket.getInetAddress().getHostName() + " - " + clientSocket.getInetAddress().getHostAddress();
    }

    @Override
    public String getHostname() {
        return Build.MODEL + " - " + getLocalIpAddress();
    }

    @Override
    public NetworkType getNetworkType() {
        return NetworkType.WIFI;
    }

    private String getLocalIpAddress() {
        WifiManager wm = (WifiManager) ContextSingletons.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }
}
