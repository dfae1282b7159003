/*
 * The tests start a server from the server page, take it out of Server.INSTANCE and then run the
 * client page against it. NsdManager's shadow keeps the listeners the app registers; find, pick
 * and resolve call them as discovery, the user and the network would. For Bluetooth, shadow
 * sockets are joined through pipes that are fed on the main thread. waitFor polls the app state
 * while running the main looper, because the app's network threads post their results to that
 * thread.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.network.ui.ChooseNetworkDialogFragment;
import mnlk.bandtronome.network.ui.ChooseServerDialogFragment;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Job 17: the client page, against a Wi-Fi server of this same app over 127.0.0.1; the test plays
 * the network's part of NsdManager. Server and client share one metronome and one Listeners here,
 * so once the server runs, Server.INSTANCE is cleared (else what the client follows would be sent
 * back to it without end) and the test drives the server's side through its own methods, as
 * Listeners does.
 */
public class ClientTest extends AppTest {
    /**
     * The server started from its page, kept here once Server.INSTANCE is cleared.
     */
    private Server server;

    @Before
    public void removeTheTextTicker() {
        // it waits on the shadow clock, which then runs away while the metronome plays
        ContextSingletons.getInstance().listeners().onTickerRemoved(TickerType.TEXT, true);
        // Both flag values are passed, so the text ticker is removed in each case the flag
        // selects.
        ContextSingletons.getInstance().listeners().onTickerRemoved(TickerType.TEXT, false);
    }

    @After
    public void handBackTheServer() {
        // the activity's end shuts it down
        if (Server.INSTANCE == null) {
            // Only when the test left it cleared, so the activity's destruction stops the server
            // the test started.
            Server.INSTANCE = server;
        }
    }

    @Test(timeout = 60_000)
    public void wifiClientFindsTheServerConnectsAndFollowsIt() throws Exception {
        // While the server is in Server.INSTANCE, starting a client is refused with a toast and
        // the toggle stays unchecked.
        startWifiServer();
        selectSection(2);
        chooseNetwork(R.id.network_wifi_button);
        click(R.id.client_toggle_client_button);
        assertEquals("Stop the server before starting a client.", ShadowToast.getTextOfLatestToast());
        assertFalse(((Checkable) activity.findViewById(R.id.client_toggle_client_button)).isChecked());
        // Clearing it lets the next start create a searching client.
        Server.INSTANCE = null;

        click(R.id.client_toggle_client_button);
        assertEquals("Searching", text(R.id.client_status));
        // Must follow the start above: countCalls wraps the listener of the Client.INSTANCE that
        // exists now.
        AtomicInteger connectedCalls = countCalls("onConnectedToServer", null);
        // each clock request the client answers puts it in SYNCING
        AtomicInteger clockRequests = countCalls("onClientStateChanged", ClientState.SYNCING);
        NsdServiceInfo other = new NsdServiceInfo();
        // Another server with the app's prefix, whose name fails Utils.checkVersion.
        other.setServiceName("bandtronome on Other [4_2.0]");
        other.setServiceType(Constants.SERVICE_TYPE);
        find(other);
        // Both services are listed in the choose-server dialog.
        find(registeredService());
        pick(other.getServiceName());
        assertEquals("The server runs an incompatible version of Bandtronome.", ShadowToast.getTextOfLatestToast());
        // The mismatch leaves the client searching, so a second server can still be picked.
        assertEquals(ClientState.SEARCHING, Client.INSTANCE.getState());

        find(registeredService());
        pick(registeredService().getServiceName());
        // Answers the resolve that connectToChosenServer started, with this host and the server's
        // port.
        resolve();
        // a tempo change while the server measures the clock, before the offset is known, starts
        // no second measurement
        waitFor(() -> Client.INSTANCE.getState() == ClientState.SYNCING);
        server.setMetronomeConfigOnClients(120, SystemClock.uptimeMillis(), 4, 4);
        // connected once the server has measured the clock offset and sent its state
        waitFor(() -> Client.INSTANCE.getState() == ClientState.CONNECTED);
        // Exactly 15 SYNCING calls: the tempo change above started no second round of clock
        // requests.
        assertEquals(15, clockRequests.get());
        assertEquals("Connected to 127.0.0.1", text(R.id.client_status));
        assertEquals(1, connectedCalls.get());
        // The server names a Wi-Fi client by its address.
        assertEquals("127.0.0.1", server.getClients().iterator().next());

        Metronome metronome = ContextSingletons.getInstance().metronome();
        // The client follows the tempo and both time signature numbers; at 150 bpm with base 8 its
        // tick lasts 200 ms.
        server.setMetronomeConfigOnClients(150, SystemClock.uptimeMillis(), 8, 6);
        waitFor(() -> Config.metronome_bpm == 150);
        assertEquals(8, Config.metronome_time_signature_base);
        assertEquals(6, Config.metronome_time_signature_notes);
        assertEquals(200, metronome.tickDurationMillis);
        // The start lies 100 ms ahead, so the client can schedule the first beat.
        server.setMetronomeRunning(true, SystemClock.uptimeMillis() + 100, false);
        waitFor(() -> metronome.running);
        server.setMetronomeRunning(false, 0, false);
        waitFor(() -> !metronome.running);

        click(R.id.client_toggle_client_button);
        // Stopping the client sets IDLE at once, and the server drops it shortly after.
        assertEquals(ClientState.IDLE, Client.INSTANCE.getState());
        assertEquals("Idle", text(R.id.client_status));
        waitFor(() -> server.getClients().isEmpty());
    }

    @Test(timeout = 60_000)
    public void resyncStartsAgainWithTheManualOffset() throws Exception {
        connect();
        // One step down and four up from 0: -1 + 4 = 3 ms.
        press(R.id.client_manual_offset_down_button);
        for (int i = 0; i < 4; i++) {
            press(R.id.client_manual_offset_up_button);
        }
        assertEquals("3", text(R.id.client_manual_offset_value));
        Metronome metronome = ContextSingletons.getInstance().metronome();
        server.setMetronomeRunning(true, SystemClock.uptimeMillis() + 100, false);
        waitFor(() -> metronome.running);
        // The tick length and next first beat before the resync, to compare against.
        long tick = metronome.tickDurationMillis;
        long beat = metronome.getNextFirstTickClock();

        // the server measures the clock again and sends its next first beat, which the client
        // moves by the offset: its beats come 3 ms later than the server's
        click(R.id.client_resync_button);
        waitFor(() -> Client.INSTANCE.getState() == ClientState.SYNCING);
        waitFor(() -> Client.INSTANCE.getState() == ClientState.CONNECTED);
        // Moves the shadow clock one tick, so the metronome schedules beats after the resync.
        idleFor(tick);
        // floorMod keeps the difference within one tick, whatever number of ticks passed; with a
        // 500 ms tick, a difference of -497 ms also gives 3.
        waitFor(() -> Math.floorMod(metronome.getNextFirstTickClock() - beat, tick) == 3);
        assertTrue(metronome.running);
        assertEquals(ClientState.CONNECTED, Client.INSTANCE.getState());

        // disconnecting clears the offset on the page too
        click(R.id.client_toggle_client_button);
        // The page shows 0 again, not the 3 set above.
        assertEquals("0", text(R.id.client_manual_offset_value));
    }

    @Test(timeout = 60_000)
    public void clientFollowsAPlaylistItLacksAndSavesItAndASong() throws Exception {
        connect();
        PlaylistManager manager = ContextSingletons.getInstance().playlistManager();
        PlaylistMetronome playlistMetronome = ContextSingletons.getInstance().playlistMetronome();
        Playlist gig = new Playlist("Gig");
        gig.songs.add(new Song("Intro", "Verse"));
        // A playlist the client does not have, played from its first song and position.
        server.setPlaylistMode(gig, 0, 0, 0, SystemClock.uptimeMillis() + 100, false);
        waitFor(() -> playlistMetronome.playlist != null);
        assertTrue(activity.playlistModeActive);
        assertEquals(gig.id, playlistMetronome.playlist.id);
        assertEquals("Intro", playlistMetronome.playlist.songs.get(0).name);
        // Being played does not store it in the client's manager.
        assertNull(manager.getPlaylistById(gig.id));

        selectSection(0);
        // The save item is offered on the metronome page for the unsaved playlist.
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_metronome_save_playlist).isVisible());
        save();
        Playlist saved = manager.getPlaylistById(gig.id);
        assertEquals("Intro", saved.songs.get(0).name);
        // The saved song is the very object the manager finds by its id.
        assertSame(saved.songs.get(0), manager.getSongById(gig.songs.get(0).id));

        // now the client has it: the server sends no copy and the stored one is played
        server.setPlaylistMode(gig, 0, 0, 0, SystemClock.uptimeMillis() + 100, false);
        // Same instance: the stored playlist is played, not a received copy.
        waitFor(() -> playlistMetronome.playlist == saved);

        // With the temporary playlist's name, saving stores its song but not the playlist.
        Playlist single = new Playlist(Constants.TEMPORARY_PLAYLIST_NAME);
        Song song = new Song("Outro", "Coda");
        single.songs.add(song);
        server.setPlaylistMode(single, 0, 0, 0, SystemClock.uptimeMillis() + 100, false);
        waitFor(() -> playlistMetronome.playlist.id.equals(single.id));
        save();
        assertEquals("Outro", manager.getSongById(song.id).name);
        assertNull(manager.getPlaylistById(single.id));

        // the server drops the connection: the client is told and leaves playlist mode
        Field clients = Server.class.getDeclaredField("clients");
        clients.setAccessible(true);
        ((Socket) ((Set<?>) clients.get(server)).iterator().next()).close();
        // The client is cleared once it notices the closed connection.
        waitFor(() -> Client.INSTANCE == null);
        assertEquals("Disconnected from the server", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.playlistModeActive);
    }

    @Test(timeout = 60_000)
    public void bluetoothClientAsksToTurnBluetoothOnAndCancellingResetsThePage() {
        // Bluetooth discovery needs the fine location permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the adapter off, starting the client asks for Bluetooth to be turned on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        selectSection(2);
        chooseNetwork(R.id.network_bluetooth_button);
        click(R.id.client_toggle_client_button);
        Client searching = Client.INSTANCE;
        assertEquals(ClientState.SEARCHING, searching.getState());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1235, request.requestCode);

        // Cancelling replaces the searching client with a fresh idle Bluetooth one and unchecks
        // the toggle.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNotSame(searching, Client.INSTANCE);
        assertEquals(ClientState.IDLE, Client.INSTANCE.getState());
        assertEquals(NetworkType.BLUETOOTH, Client.INSTANCE.getNetworkType());
        assertFalse(((Checkable) activity.findViewById(R.id.client_toggle_client_button)).isChecked());
    }

    @Test(timeout = 60_000)
    @org.robolectric.annotation.Config(shadows = ListeningAdapter.class)
    public void bluetoothClientFindsTheServerConnectsAndFollowsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is made discoverable before the server is started.
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        selectSection(1);
        chooseNetwork(R.id.network_bluetooth_button);
        click(R.id.server_toggle_server_button);
        // The running server is taken out of Server.INSTANCE before the client page is used.
        server = Server.INSTANCE;
        Server.INSTANCE = null;
        assertEquals(ServerState.RUNNING, server.getState());

        // the server's device as the client sees it and the client's as the server sees it; the
        // socket the client will open is joined to the one the server accepts, before the server
        // gets it (it takes the socket's streams at once)
        BluetoothDevice serverDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(serverDevice).setName(adapter.getName());
        BluetoothDevice clientDevice = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(clientDevice).setName("Drummer");
        // Waits up to 10 s for the socket the server listens on, which it opens on its own thread.
        BluetoothServerSocket listening = ((ListeningAdapter) Shadow.extract(adapter)).listening
                .poll(10, TimeUnit.SECONDS);
        // A socket that seems to come from the client's device, made through the shadow's
        // non-public factory.
        BluetoothSocket accepted = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, clientDevice));
        join(serverDevice.createRfcommSocketToServiceRecord(Constants.SERVICE_UUID_LIST.get(0)), accepted);
        // Queued on the listening socket, so the server's accept returns it.
        ReflectionHelpers.<BlockingQueue<BluetoothSocket>>getField(shadowOf(listening), "sockets").add(accepted);

        selectSection(2);
        chooseNetwork(R.id.network_bluetooth_button);
        click(R.id.client_toggle_client_button);
        // Starting the client starts device discovery.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice headphones = ShadowBluetoothDevice.newInstance("12:34:56:78:9A:BC");
        shadowOf(headphones).setName("Headphones");
        found(headphones);
        found(serverDevice);
        ListView list = activity.getFragment(ChooseServerDialogFragment.class).getView()
                .findViewById(R.id.listView_choose_server_list);
        // Only the server's device is listed; the headphones are left out.
        assertEquals(1, list.getAdapter().getCount());
        pick(serverDevice.getName());
        // connected once the server has measured the clock offset and sent its state
        waitFor(() -> Client.INSTANCE.getState() == ClientState.CONNECTED);
        // Discovery is stopped once the client is connected.
        assertFalse(adapter.isDiscovering());
        assertEquals("Connected to " + serverDevice.getName(), text(R.id.client_status));
        // The server names a Bluetooth client by its device name and address.
        assertEquals("Drummer - 66:77:88:99:AA:BB", server.getClients().iterator().next());

        Metronome metronome = ContextSingletons.getInstance().metronome();
        server.setMetronomeConfigOnClients(150, SystemClock.uptimeMillis(), 4, 3);
        waitFor(() -> Config.metronome_bpm == 150);
        server.setMetronomeRunning(true, SystemClock.uptimeMillis() + 100, false);
        waitFor(() -> metronome.running);
    }

    /**
     * Counts the client's calls of this listener method (made in this state, unless null), passing
     * every call on to the app's listener.
     */
    private static AtomicInteger countCalls(String name, ClientState state) throws Exception {
        // The client is read once, so later calls on the proxy count against this instance only.
        Client client = Client.INSTANCE;
        Field field = Client.class.getDeclaredField("listener");
        field.setAccessible(true);
        Object listeners = field.get(client);
        AtomicInteger calls = new AtomicInteger();
        // The original listener is replaced by a proxy that counts and forwards each call.
        field.set(client, Proxy.newProxyInstance(Client.class.getClassLoader(),
                new Class<?>[]{Client.ClientListener.class}, (proxy, method, args) -> {
                    // The state is read at the moment of the call, so a SYNCING count includes
                    // only calls made while syncing.
                    if (method.getName().equals(name) && (state == null || client.getState() == state)) {
                        calls.incrementAndGet();
                    }
                    return method.invoke(listeners, args);
                }));
        return calls;
    }

    private void startWifiServer() {
        selectSection(1);
        chooseNetwork(R.id.network_wifi_button);
        click(R.id.server_toggle_server_button);
        // The server stays in Server.INSTANCE; callers clear it when the client page needs it
        // gone.
        server = Server.INSTANCE;
    }

    /** Starts the server from its page and connects the client page to it. */
    private void connect() throws Exception {
        startWifiServer();
        Server.INSTANCE = null;
        selectSection(2);
        chooseNetwork(R.id.network_wifi_button);
        click(R.id.client_toggle_client_button);
        // The server's own registered service is reported to the client, as discovery would.
        find(registeredService());
        pick(registeredService().getServiceName());
        resolve();
        waitFor(() -> Client.INSTANCE.getState() == ClientState.CONNECTED);
    }

    private void found(BluetoothDevice device) {
        // Sends the broadcast the adapter sends for each device it finds during discovery.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Feeds what each socket writes into the other's input, as a connection does. */
    private static void join(BluetoothSocket one, BluetoothSocket other) {
        // Both directions are joined, so each side reads what the other writes.
        shadowOf(one).setOutputStream(feeding(other));
        shadowOf(other).setOutputStream(feeding(one));
    }

    /**
     * Writes into the socket's input from the main thread, flushed: a pipe breaks once the thread
     * that last wrote to it has ended (the app's writing threads come and go), and its reader wakes
     * only on a flush or after a second.
     */
    private static PipedOutputStream feeding(BluetoothSocket socket) {
        PipedOutputStream input = shadowOf(socket).getInputStreamFeeder();
        Handler main = new Handler(Looper.getMainLooper());
        return new PipedOutputStream() {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                // Copied at once, because the caller may reuse its buffer as soon as write
                // returns.
                byte[] copy = Arrays.copyOfRange(bytes, offset, offset + length);
                main.post(() -> {
                    try {
                        input.write(copy);
                        input.flush();
                    } catch (IOException closed) {
                        // the reader has closed its side
                    }
                });
            }

            @Override
            public void close() {
                // Posted through the same handler, so the close comes after every write queued
                // before it.
                main.post(() -> {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                });
            }
        };
    }

    /** Keeps the sockets the app listens on, which the shadows do not hand out. */
    @Implements(BluetoothAdapter.class)
    public static class ListeningAdapter extends ShadowBluetoothAdapter {
        /**
         * A blocking queue, so the test thread can wait for a socket the server's thread adds.
         */
        final BlockingQueue<BluetoothServerSocket> listening = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            // Kept after the real shadow call, so the app gets the same socket the test later
            // fills.
            listening.add(socket);
            return socket;
        }
    }

    private void find(NsdServiceInfo service) {
        // The first discovery listener for the service type is the one the client registered.
        nsd().getDiscoveryListeners(Constants.SERVICE_TYPE).get(0).onServiceFound(service);
        idle();
    }

    private void pick(String serverName) {
        ListView list = activity.getFragment(ChooseServerDialogFragment.class).getView()
                .findViewById(R.id.listView_choose_server_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (serverName.equals(list.getAdapter().getItem(i))) {
                // Clicks every entry with that name; no view is passed, only the position.
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Answers the client's resolve request with this host and the registered port. */
    private void resolve() throws Exception {
        NsdServiceInfo registered = registeredService();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(registered.getServiceName());
        resolved.setServiceType(Constants.SERVICE_TYPE);
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(registered.getPort());
        // The first resolve listener for that service is the one from connectToChosenServer.
        nsd().getResolveListeners(registered).get(0).onServiceResolved(resolved);
        idle();
    }

    private NsdServiceInfo registeredService() {
        NsdServiceInfo key = new NsdServiceInfo();
        // Built from the same name and type the server registers with, to find its listener and
        // then the info it registered, which holds the server's port.
        key.setServiceName(Utils.getCommonServerName(activity));
        key.setServiceType(Constants.SERVICE_TYPE);
        return nsd().getRegisteredServiceInfo(nsd().getRegistrationListener(key));
    }

    private ShadowNsdManager nsd() {
        return Shadow.extract(activity.getSystemService(NsdManager.class));
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.menu_metronome_save_playlist);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void chooseNetwork(int id) {
        View button = activity.getFragment(ChooseNetworkDialogFragment.class).getView().findViewById(id);
        // Fails if that network type is disabled in the dialog.
        assertTrue(button.isEnabled());
        button.performClick();
        idle();
    }

    /** The offset buttons repeat while held: a short touch counts once. */
    private void press(int id) {
        View button = activity.findViewById(id);
        // Down and up at the same time, so the button's repeat never fires and the step counts
        // once.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }
}
