package mnlk.bandtronome.network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ServerException;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Serves each client on its own UUID from SERVICE_UUID_LIST, so the client count is capped at that
 * list's size.
 */
public class BluetoothServer extends Server<BluetoothServerSocket, BluetoothSocket> {
	private static final String TAG = BluetoothServer.class.getCanonicalName();
	/**
	 * A UUID stays taken while its socket is here; disconnect removes the entry so the UUID can be
	 * reused.
	 */
	private Map<BluetoothSocket, UUID> clientUuids = new ConcurrentHashMap<BluetoothSocket, UUID>();
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BroadcastReceiver broadcastReceiver = new BluetoothBroadcastReceiver();
	private String savedBluetoothName;
	/**
	 * The listener getNewConnection waits on; shutdown closes it, which ends the wait.
	 */
	private volatile BluetoothServerSocket listeningSocket;

	public BluetoothServer() {
		super();

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		ContextSingletons.getInstance().registerReceiver(broadcastReceiver, filter);

		Log.d(TAG, "BluetoothServer created");
	}

	@Override
	protected void waitForClients() {
		/* While waiting for clients, set a common name. This makes it possible for clients to
		 * find us by name, since they filter bluetooth devices by names starting with "bandtronome" */
		savedBluetoothName = bluetoothAdapter.getName();
		bluetoothAdapter.setName(Utils.getCommonServerName(ContextSingletons.getInstance().activity()));
		super.waitForClients();
	}

	@Override
	public void startServer() {
		// Throws rather than returning, so the caller sees startup fail.
		if (!ContextSingletons.getInstance().checkPermissionForFineLocation()) {
			ContextSingletons.getInstance().requestPermissionForFineLocation();
			throw new ServerException("Missing permission for fine location");

		}
		// For now this will ask the user to enable his bluetooth through a Dialog.
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF ||
				bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Log.d(TAG, "Bluetooth is OFF or not discoverable");
			/* Go discoverable first. The broadcast receiver then enters
			 * waitForClients() once the device is discoverable. */
			makeDiscoverable();
		} else {
			Log.d(TAG, "Bluetooth is ON");
			waitForClients();
		}
	}

	/**
	 * Makes bluetooth discoverable.
	 */
	public void makeDiscoverable() {
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Discoverable for 120 seconds.
		intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, Constants.NETWORK_BLUETOOTH_DISCOVERABILITY_SECONDS);
		ContextSingletons.getInstance().activity().startActivityForResult(intent, 1234);
	}

	@Override
	protected void shutdownServer() {
		// Null when waitForClients never ran; the adapter name is then left as it is.
		if (savedBluetoothName != null && bluetoothAdapter != null) {
			bluetoothAdapter.setName(savedBluetoothName);
		}
		Utils.tryClose(listeningSocket);
		try {
			ContextSingletons.getInstance().unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			/* Ignore. Apparently we cannot check if receiver is still registered
			 * or not so just do the try/catch */
			Log.d(TAG, "Cannot unregister broadcastReceiver: " + e.toString());
		}
	}

	@Override
	protected void unregisterService() {
		/* noop in bluetooth */
	}

	@Override
	protected void disconnect(BluetoothSocket clientSocket) {
		super.disconnect(clientSocket);
		// Frees this client's UUID for the next connection.
		clientUuids.remove(clientSocket);
	}

	@Override
	public Collection<String> getClients() {
		List<String> clientList = new LinkedList<String>();
		for (BluetoothSocket clientSocket : clients) {
			clientList.add(clientSocket.getRemoteDevice().getName() + " - " +
					clientSocket.getRemoteDevice().getAddress());
		}
		return clientList;
	}

	@Override
	public NetworkType getNetworkType() {
		return NetworkType.BLUETOOTH;
	}

	/**
	 * Picks the first UUID in list order not held by a client; throws once all are in use.
	 */
	private UUID getFreeUUID() throws IOException {
		for (UUID uuid : Constants.SERVICE_UUID_LIST) {
			if (!clientUuids.containsValue(uuid)) {
				return uuid;
			}
		}
		throw new IOException("Maximum bluetooth connections reached.");
	}

	/**
	 * Synchronized so choosing a free UUID and recording it cannot interleave; accept() blocks
	 * while holding the lock, so other synchronized calls wait.
	 */
	@Override
	public synchronized BluetoothSocket getNewConnection(BluetoothServerSocket serverSocket) throws IOException {
		/* Listens on the first UUID not yet used by a client. */
		BluetoothSocket newClientSocket;
		// The serverSocket argument is not used; a listener is created here for each connection.
		UUID uuid = getFreeUUID();
		BluetoothServerSocket btServerSocket = listeningSocket = bluetoothAdapter
				.listenUsingRfcommWithServiceRecord("bandtronome", uuid);
		try {
			newClientSocket = btServerSocket.accept();
			// Recorded before the listener closes, so the next call skips this UUID.
			clientUuids.put(newClientSocket, uuid);
		} finally {
			/* Each client connects on its own UUID. The UUID is now assigned
			 * to this client, or accept failed, so the server socket is closed;
			 * the next client gets a new one. */
			btServerSocket.close();
		}
		return newClientSocket;
	}

	@Override
	public DataInputStream getDataInputStream(BluetoothSocket clientSocket) throws IOException {
		return new DataInputStream(clientSocket.getInputStream());
	}

	@Override
	public DataOutputStream getDataOutputStream(BluetoothSocket clientSocket) throws IOException {
		return new DataOutputStream(clientSocket.getOutputStream());
	}

	@Override
	public String getClientName(BluetoothSocket clientSocket) {
		return clientSocket.getRemoteDevice().getName() + " - " +
				clientSocket.getRemoteDevice().getAddress();
	}

	@Override
	public String getHostname() {
		return Build.MODEL + " - " + bluetoothAdapter.getName();
	}

	@Override
	public BluetoothServerSocket getNewServerSocket() {
		// No shared server socket exists; getNewConnection opens one per client.
		return null;
	}

	@Override
	public int getServerPort(BluetoothServerSocket serverSocket) {
		/* There is no port number in Bluetooth. Using UUID instead */
		return 0;
	}

	private class BluetoothBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without an action are ignored.
			if (action == null) return;
			if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
				int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);
				switch (scanMode) {
				// Discoverability has ended but connections are still accepted; listeners only
				// refresh.
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE: {
					// This status change is useful to show us which state we're in.
					ContextSingletons.getInstance().listeners().serverStateChanged();
					break;
				}
				case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE: {
					Log.d(TAG, "Bluetooth is now discoverable");
					// Only during startup does becoming discoverable begin accepting clients;
					// otherwise listeners just refresh.
					if (ServerState.STARTING == getState()) {
						waitForClients();
					} else {
						ContextSingletons.getInstance().listeners().serverStateChanged();
					}
					break;
				}
				}
			}
		}
	}
}
