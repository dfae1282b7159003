/*
 * Tests the server page on a Robolectric activity, using AppTest's helpers to select the section,
 * click views, read texts and run the main looper. One test runs a Wi-Fi server from start to
 * stop: it picks the network in the chooser dialog, starts the server, looks up its NSD
 * registration to learn the port, and talks to it over loopback sockets. Those sockets send one
 * writeUTF JSON hello each. The other test runs a Bluetooth server through the discoverability
 * request and scan-mode broadcasts, and advances the looper clock to check the countdown. Both
 * tests read back shared static state, Config and Server.INSTANCE, after each step.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.network.ui.ChooseNetworkDialogFragment;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/** Job 16: the server page. */
public class ServerTest extends AppTest {

    /**
     * The timeout bounds the waitFor loops, which poll for effects of work done on other threads
     * after real socket traffic.
     */
    @Test(timeout = 60_000)
    public void wifiServerStartsRegistersListsItsClientsAndStops() throws Exception {
        selectSection(1);
        // Passing true ticks "remember" before choosing, which is what makes
        // Config.network_server_type hold WIFI on the next line.
        chooseNetwork(R.id.network_wifi_button, true);
        assertEquals(NetworkType.WIFI, Config.network_server_type);
        assertEquals("WIFI", text(R.id.server_type));
        assertEquals("Idle", text(R.id.server_status));

        click(R.id.server_toggle_server_button);
        assertEquals(ServerState.RUNNING, Server.INSTANCE.getState());
        assertTrue(text(R.id.server_status).startsWith("Running on "));
        assertEquals("Server started", ShadowToast.getTextOfLatestToast());
        // The registered service is the only place the test learns the listening port; a null here
        // means nothing was announced.
        NsdServiceInfo registered = registeredService();
        assertNotNull(registered);
        int port = registered.getPort();

        // a client of another version is refused
        try (Socket old = connect(port, 2)) {
            // A client that says version 2 gets no reply and its connection is closed, so reading
            // a reply hits end of stream.
            assertThrows(EOFException.class, () -> new DataInputStream(old.getInputStream()).readUTF());
        }
        // The refusal toast appears only once the server has handled the connection, so it is
        // polled for rather than asserted at once.
        waitFor(() -> "A client with an incompatible version of Bandtronome tried to connect."
                .equals(ShadowToast.getTextOfLatestToast()));
        // The refused client is never added to the connected list.
        assertEquals("No clients connected", clientListItem());

        // Version 3 is accepted and answered with a JSON message of type 1, in reply to the type 0
        // hello that connect sends.
        try (Socket client = connect(port, 3)) {
            JSONObject reply = new JSONObject(new DataInputStream(client.getInputStream()).readUTF());
            assertEquals(1, reply.getInt("type"));
            // The accepted client is listed by its loopback address.
            waitFor(() -> "127.0.0.1".equals(clientListItem()));
        }
        // Closing the socket at the end of the try block is what takes the client off the list.
        waitFor(() -> "No clients connected".equals(clientListItem()));

        // stopping leaves a fresh idle server of the same type, no longer announced
        click(R.id.server_toggle_server_button);
        assertEquals(ServerState.IDLE, Server.INSTANCE.getState());
        assertEquals("WIFI", text(R.id.server_type));
        // Null means no registration listener is left for the common server name and service type.
        assertNull(registeredService());

        // the menu asks for the type again and forgets the remembered one
        shadowOf(activity).clickMenuItem(R.id.menu_server_change_type);
        // idle lets the menu action show the chooser dialog, so chooseNetwork can find its
        // fragment.
        idle();
        assertEquals(NetworkType.UNSET, Config.network_server_type);
        // Choosing without "remember" sets the page's type to AD_HOC, but Config stays UNSET.
        chooseNetwork(R.id.network_adhoc_button, false);
        assertEquals(NetworkType.UNSET, Config.network_server_type);
        assertEquals("AD_HOC", text(R.id.server_type));
    }

    /**
     * The ListeningAdapter shadow from ClientTest hands each server socket the adapter creates to
     * its listening queue, so this test can check later that the socket gets closed.
     */
    @Test(timeout = 60_000)
    @org.robolectric.annotation.Config(shadows = ClientTest.ListeningAdapter.class)
    public void bluetoothServerAsksToBeDiscoverableShowsTheTimeLeftAndRenewsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Because the adapter starts connectable but not discoverable, starting asks the user for
        // discoverability, and the state stays STARTING.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        selectSection(1);
        chooseNetwork(R.id.network_bluetooth_button, false);
        assertEquals("BLUETOOTH", text(R.id.server_type));

        click(R.id.server_toggle_server_button);
        assertEquals(ServerState.STARTING, Server.INSTANCE.getState());
        assertDiscoverableRequested();

        // the user agrees: the adapter turns discoverable and the server accepts clients
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        // The page reacts only to the broadcast, so the shadow's scan mode is set first and then
        // the matching broadcast is sent.
        scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertEquals(ServerState.RUNNING, Server.INSTANCE.getState());
        assertTrue(adapter.getName().startsWith("bandtronome on "));
        // Waits up to 10 s for the server socket the running server opens; it is kept for the
        // final check.
        BluetoothServerSocket listening = ((ClientTest.ListeningAdapter) Shadow.extract(adapter)).listening
                .poll(10, TimeUnit.SECONDS);
        View status = activity.findViewById(R.id.server_discoverability_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // 120 seconds is the duration requested in the intent; after 30 s of looper time the text
        // reads 90.
        assertEquals("Visible to other devices for 120 more seconds", text(R.id.server_discoverability_status));
        idleFor(30_000);
        assertEquals("Visible to other devices for 90 more seconds", text(R.id.server_discoverability_status));

        // visibility ends with its window: the renew button asks again and counts a new window
        idleFor(90_000);
        // After the remaining 90 s the window has run out and a toast says so; the test then
        // reports connectable mode itself.
        assertEquals("No longer visible to other devices", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertEquals(View.GONE, status.getVisibility());
        View renew = activity.findViewById(R.id.server_discoverability_button);
        assertEquals(View.VISIBLE, renew.getVisibility());
        click(R.id.server_discoverability_button);
        assertDiscoverableRequested();
        // The toast is cleared so that the null check below shows renewing visibility raises no
        // toast.
        ShadowToast.reset();
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        assertEquals("Visible to other devices for 120 more seconds", text(R.id.server_discoverability_status));
        assertNull(ShadowToast.getTextOfLatestToast());

        // visibility ends early and the renew button asks again
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        // Here discoverability ends before its window is up, and renew must still ask again.
        scanModeChanged(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        click(R.id.server_discoverability_button);
        Intent request = assertDiscoverableRequested();

        // the user refuses: the page is back to an idle Bluetooth server
        Server running = Server.INSTANCE;
        // The user cancels the request started just above.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(ServerState.IDLE, Server.INSTANCE.getState());
        // A refused request stops the server and leaves a new idle instance in the singleton.
        assertNotSame(running, Server.INSTANCE);
        assertEquals("BLUETOOTH", text(R.id.server_type));
        assertEquals("Idle", text(R.id.server_status));
        assertEquals(View.GONE, renew.getVisibility());
        // the stopped server no longer listens for clients
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(listening), "closed"));
    }

    /**
     * Pops the next activity started for a result and checks that it is the discoverable request
     * for 120 seconds with request code 1234; it returns the intent so callers can answer it.
     */
    private Intent assertDiscoverableRequested() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started.intent.getAction());
        assertEquals(120, started.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(1234, started.requestCode);
        return started.intent;
    }

    /**
     * Sends only the broadcast, then idles so receivers run; callers set the shadow adapter's scan
     * mode to match beforehand.
     */
    private void scanModeChanged(int scanMode) {
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, scanMode));
        idle();
    }

    /**
     * Expects the chooser dialog to be shown already; it checks the button is enabled before
     * clicking, then idles so the choice takes effect.
     */
    private void chooseNetwork(int button, boolean remember) {
        View dialog = activity.getFragment(ChooseNetworkDialogFragment.class).getView();
        if (remember) {
            dialog.findViewById(R.id.network_checkBox_remember).performClick();
        }
        assertTrue(dialog.findViewById(button).isEnabled());
        dialog.findViewById(button).performClick();
        idle();
    }

    /**
     * ShadowNsdManager keys listeners by a service info, so one is built with the name and type
     * the server registers under; nothing registered gives null.
     */
    private NsdServiceInfo registeredService() {
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName(Utils.getCommonServerName(activity));
        key.setServiceType(Constants.SERVICE_TYPE);
        NsdManager.RegistrationListener listener = nsd.getRegistrationListener(key);
        return listener == null ? null : nsd.getRegisteredServiceInfo(listener);
    }

    /**
     * Each connection sends one hello, {type 0, version}, as a writeUTF string; the 10 s read
     * timeout makes a missing reply fail instead of hang.
     */
    private static Socket connect(int port, int version) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10_000);
        new DataOutputStream(socket.getOutputStream())
                .writeUTF(new JSONObject().put("type", 0).put("version", version).toString());
        return socket;
    }

    private String clientListItem() {
        ListView list = activity.findViewById(R.id.listView_server_connected_clients);
        // Returns the row only when there is exactly one, so waits for a given text fail while the
        // list has zero or several rows.
        return list.getAdapter().getCount() == 1 ? (String) list.getAdapter().getItem(0) : null;
    }
}
