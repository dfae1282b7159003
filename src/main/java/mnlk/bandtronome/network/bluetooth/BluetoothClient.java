package mnlk.bandtronome.network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Android Bluetooth client that finds and connects to servers. The constructor registers a
 * broadcast receiver. searchServers either starts discovery or asks the user to turn Bluetooth on,
 * and the STATE_ON broadcast then starts discovery. While the state is SEARCHING, the receiver
 * gathers devices named with the "bandtronome" prefix into foundServers and refreshes the chooser
 * dialog. connectToChosenServer picks one of them and calls the inherited connectToHost.
 * disconnectClient clears this state and unregisters the receiver, and nothing registers it again.
 */
public class BluetoothClient extends Client<BluetoothSocket> {
	private static final String TAG = BluetoothClient.class.getCanonicalName();
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Keyed by device name, so two servers with the same name show as one entry, and the last one
	 * found wins.
	 */
	private Map<String, BluetoothDevice> foundServers = new ConcurrentHashMap<String, BluetoothDevice>();
	private BluetoothDevice serverDevice;
	private BroadcastReceiver receiver;

	public BluetoothClient() {
		super();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

		receiver = new BluetoothBroadcastReceiver();
		ContextSingletons.getInstance().registerReceiver(receiver, filter);

		Log.d(TAG, "Created BluetoothClient");
	}

	@Override
	public String getHostname() {
		// Null until a server is chosen, and again after disconnectClient.
		return serverDevice != null ? serverDevice.getName() : null;
	}

	@Override
	public String getLocalAddress() {
		return bluetoothAdapter.getName();
	}

	@Override
	public NetworkType getNetworkType() {
		return NetworkType.BLUETOOTH;
	}

	@Override
	public void connectToChosenServer(String chosenServer) {
		/* Work on a local copy of the found servers */
		Map<String, BluetoothDevice> deviceMap = new HashMap<String, BluetoothDevice>(foundServers);
		// If the name is no longer in the snapshot, for example because an earlier attempt cleared
		// the list, the user is told and discovery restarts from an empty list.
		if (deviceMap.get(chosenServer) == null) {
			Toast.makeText(ContextSingletons.getInstance().activity(), "Problem finding the requested "
					+ "server. Please retry", Toast.LENGTH_SHORT).show();
			bluetoothAdapter.cancelDiscovery();
			foundServers.clear();
			bluetoothAdapter.startDiscovery();
			return;
		}
		serverDevice = deviceMap.get(chosenServer);

		if (Utils.checkVersion(serverDevice.getName())) {
			changeState(ClientState.CONNECTING);
			bluetoothAdapter.cancelDiscovery();
			// Together with the sleep below, this blocks the calling thread for about two seconds
			// so that the discovery cancel can take effect before the socket connects.
			SystemClock.sleep(1000);
			Log.d(TAG, "Connecting to " + chosenServer);
			foundServers.clear();
			SystemClock.sleep(1000);
			connectToHost();
		} else {
			/* Server version check failed. */
			Toast.makeText(ContextSingletons.getInstance(),
					R.string.network_version_mismatch_client,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void handleDialogDismiss() {
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	public void searchServers() {
		if (!ContextSingletons.getInstance().checkPermissionForFineLocation()) {
			ContextSingletons.getInstance().requestPermissionForFineLocation();
			// Without permission this client is torn down and a fresh Bluetooth client is created,
			// so the user has to search again after granting it.
			disconnect(false);
			createClient(NetworkType.BLUETOOTH);
			return; // can't do anything further.
		}
		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
			Log.d(TAG, "Bluetooth is OFF");
			/* If bluetooth is off, ask the user to turn it on */
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The activity result is not needed here: once Bluetooth turns on, the receiver's
			// STATE_ON branch starts discovery.
			ContextSingletons.getInstance().activity().startActivityForResult(intent, 1235);
		} else {
			/* If bluetooth is on, we can start searching right away */
			Log.d(TAG, "starting discovery");
			bluetoothAdapter.startDiscovery();
		}
	}

	@Override
	public void disconnectClient() {
		serverDevice = null;
		bluetoothAdapter.cancelDiscovery();

		foundServers.clear();
		// Unregistering twice throws IllegalArgumentException, which is ignored so that
		// disconnectClient can run more than once.
		try {
			ContextSingletons.getInstance().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// Receiver was not registered anymore
		}
	}

	@Override
	protected BluetoothSocket getNewClientSocket() throws IOException {
		BluetoothSocket newSocket = null;

		// Tries the UUIDs in list order. BluetoothServer listens on the first UUID no client holds
		// yet, so a walk in order reaches it.
		for (int i = 0; i < Constants.SERVICE_UUID_LIST.size(); i++) {
			Log.d(TAG, "Connecting bluetooth. Try #" + i + " with UUID " +
					Constants.SERVICE_UUID_LIST.get(i));

			try {
				newSocket = serverDevice.createRfcommSocketToServiceRecord(Constants.SERVICE_UUID_LIST.get(i));
				Utils.sleep(1000);
				newSocket.connect();
				return newSocket;
			} catch (IOException e) {
				// Closes the failed socket before the next UUID is tried.
				if (newSocket != null) {
					newSocket.close();
					newSocket = null;
				}
				// Not a fatal exception. Just retry with the next UUID.
				Log.i(TAG, "IOException in getConnectedSocket", e);
				Utils.sleep(1000);
			} catch (Exception e) {
				// Any failure other than an IOException ends every remaining attempt at once,
				// instead of moving on to the next UUID.
				throw new IOException("Bluetooth Connection failed. Unknown error.");
			}
		}
		// here UUIDs have been exhausted. This is fatal.
		Log.e(TAG, "Fatal error connecting to bluetooth server");
		// Reached only if every UUID failed with an IOException, or if the list is empty.
		throw new IOException("Bluetooth Connection failed. UUIDs exhausted.");
	}

	@Override
	protected DataInputStream getDataInputStream(BluetoothSocket clientSocket) throws IOException {
		return new DataInputStream(clientSocket.getInputStream());
	}

	@Override
	protected DataOutputStream getDataOutputStream(BluetoothSocket clientSocket) throws IOException {
		return new DataOutputStream(clientSocket.getOutputStream());
	}

	private class BluetoothBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "Received bluetooth action " + action);
			// Devices found after the state leaves SEARCHING are ignored.
			if (BluetoothDevice.ACTION_FOUND.equals(action) && getState() == ClientState.SEARCHING) {
				// We are still searching for servers. Add them to the list.
				// If we're not searching anymore, we already found our server and
				// it's too late to add it to the list.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Matches the prefix of the common name that BluetoothServer sets while it waits
				// for clients.
				if (device.getName() != null && device.getName().startsWith("bandtronome")) {
					foundServers.put(device.getName(), device);
					// Passes a copy of the names, so later discoveries do not change the list the
					// dialog already holds.
					listener.showOrUpdateChooseServerDialog(new ArrayList<String>(foundServers.keySet()));
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "Bluetooth turned on");
					Log.d(TAG, "starting discovery");
					bluetoothAdapter.startDiscovery();
					break;
				}
			}
		}
	}
}
