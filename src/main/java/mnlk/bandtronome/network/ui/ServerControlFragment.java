/*
 * Shows and controls the app's shared server, Server.INSTANCE. The user picks a network type, then
 * creates, starts, stops or resets the server, sees its connected clients and, for a Bluetooth
 * server, a countdown of the discoverability window. A type chosen in ChooseNetworkDialogFragment
 * comes back through onNetworkTypeSet, which creates the server and refreshes the view with
 * updateServerState. updateServerState decides which views, buttons and countdown are active from
 * the server's state. The countdown is a chain of delayed Handler messages with what 0, timed from
 * discoverabilityStartedAt, which outlives restarts of the chain.
 */
package mnlk.bandtronome.network.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.network.bluetooth.BluetoothServer;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;

public class ServerControlFragment extends Fragment implements ChooseNetworkDialogFragment.NetworkDialogListener {
    private static final String TAG = ServerControlFragment.class.getName();

    private BandtronomeActivity activity;
    private TextView textView_status;
    private TextView textView_type;
    private TextView textView_connected_clients;
    private TextView textView_discoverability_status;
    private ListView listView_connected_clients;
    private ArrayAdapter<String> clientListAdapter;
    private ToggleButton button_startStopServer;
    private Button button_renew_discoverability;
    private CompoundButton.OnCheckedChangeListener startStopCheckedChangeListener;

    /**
     * Uptime in milliseconds when the timed discoverability window began; 0 means no window is
     * timed, so the next start takes a fresh timestamp.
     */
    private long discoverabilityStartedAt = 0;
    private Handler discoverabilityCounterHandler = new DiscoverabilityCounterHandler(this);

    /**
     * Each message runs one countdown tick on the fragment; countDiscoverability posts the next
     * tick itself, so one message keeps the chain going.
     */
    private static class DiscoverabilityCounterHandler extends Handler {
        private ServerControlFragment fragment;
        private DiscoverabilityCounterHandler(ServerControlFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            fragment.countDiscoverability();
        }
    }

    public static ServerControlFragment newInstance() {
        return new ServerControlFragment();
    }

    public ServerControlFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BandtronomeActivity; any other host throws ClassCastException here.
        activity = (BandtronomeActivity) context;
        activity.onSectionAttached(2);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any network dialog left from an earlier start is dismissed first. Without a server, the
        // dialog asks for a type only if no default is saved; with a saved default the server is
        // created directly, and an existing server is left alone.
        dismissDialogs();
        if (Config.network_server_type == NetworkType.UNSET && Server.INSTANCE == null) {
            showNetworkDialog();
        } else if (Server.INSTANCE == null) {
            onNetworkTypeSet(Config.network_server_type, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_control, container, false);

        textView_status = view.findViewById(R.id.server_status);
        textView_type = view.findViewById(R.id.server_type);
        textView_connected_clients = view.findViewById(R.id.server_connected_clients_label);
        textView_discoverability_status = view.findViewById(R.id.server_discoverability_status);
        // Stays hidden until updateServerState finds a discoverable Bluetooth server.
        textView_discoverability_status.setVisibility(View.GONE);
        // Buttons and list adapter must exist before updateServerState, which writes to both.
        initializeButtons(view);
        initializeListView(view);
        updateServerState();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown writes to this view; onCreateView starts it again.
        discoverabilityCounterHandler.removeMessages(0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        // Clearing first replaces any items already in the menu instead of adding to them.
        menu.clear();
        inflater.inflate(R.menu.menu_server, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_server_change_type) {
            // The saved default is cleared so that the dialog asks again, and the current server
            // is shut down before the dialog shows.
            Config.network_server_type = NetworkType.UNSET;
            shutdownServerAndShowDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the view from Server.INSTANCE. It uses the adapter and buttons, so it may only run
     * after onCreateView has set them up. The toggle is forced off for an idle server but never
     * forced on here.
     */
    public void updateServerState() {
        clientListAdapter.clear();
        if (Server.INSTANCE != null) {
            if (Server.INSTANCE.getState() == ServerState.IDLE) {
                setStartStopButtonChecked(false);
            }
            textView_type.setText(Server.INSTANCE.getNetworkType().name());
            // The hostname is appended only for a non-idle server that reports one, giving the
            // state text, the "on" string, then the hostname.
            if (Server.INSTANCE.getState() != ServerState.IDLE && Server.INSTANCE.getHostname() != null) {
                textView_status.setText(Server.INSTANCE.getState().getString() + " " + ContextSingletons.getInstance().getString(R.string.server_status_on) + " " + Server.INSTANCE.getHostname());
            } else {
                textView_status.setText(Server.INSTANCE.getState().getString());
            }
            textView_connected_clients.setVisibility(View.VISIBLE);

            if (Server.INSTANCE.getClients().isEmpty()) {
                // A single placeholder row stands in for an empty client list.
                clientListAdapter.add(getString(R.string.server_no_connected_clients));
            } else {
                for (Object client : Server.INSTANCE.getClients()) {
                    // Entries are cast to String, so every server type's getClients must yield
                    // strings.
                    clientListAdapter.add((String) client);
                }
            }

            // The countdown runs only while the Bluetooth adapter is connectable and discoverable;
            // otherwise the renew button is offered instead and the countdown stops.
            if (BluetoothServer.class.isAssignableFrom(Server.INSTANCE.getClass()) && Server.INSTANCE.getState() != ServerState.IDLE) {
                if (BluetoothAdapter.getDefaultAdapter().getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    button_renew_discoverability.setVisibility(View.VISIBLE);
                    button_renew_discoverability.setEnabled(true);
                    stopDiscoverabilityCounter();
                } else {
                    button_renew_discoverability.setVisibility(View.GONE);
                    button_renew_discoverability.setEnabled(false);
                    startDiscoverabilityCounter();
                }

            } else {
                button_renew_discoverability.setVisibility(View.GONE);
                button_renew_discoverability.setEnabled(false);
                stopDiscoverabilityCounter();
            }
        } else {
            textView_type.setText("");
            textView_status.setText("");
            textView_connected_clients.setVisibility(View.INVISIBLE);
            stopDiscoverabilityCounter();
        }
    }

    // Discoverability lasts 120 seconds
    private void countDiscoverability() {
        // For a 120-second window started 45.7 s ago, integer division gives 45 and deltaSeconds
        // 75. Each tick reposts itself one second later until the value reaches 0, and then the
        // ended toast shows once.
        long deltaSeconds = ((Constants.NETWORK_BLUETOOTH_DISCOVERABILITY_SECONDS - (SystemClock.uptimeMillis() - discoverabilityStartedAt) / 1000));
        if (deltaSeconds > 0) {
            if (activity != null) {
                textView_discoverability_status.setText(activity.getString(R.string.network_bluetooth_discoverability_status, (int) deltaSeconds));
            }
            discoverabilityCounterHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.network_bluetooth_discoverability_ended), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startDiscoverabilityCounter() {
        textView_discoverability_status.setVisibility(View.VISIBLE);
        // Keeping an existing start time means a refresh during discoverability continues the same
        // window instead of restarting the full count.
        if (discoverabilityStartedAt == 0) {
            discoverabilityStartedAt = SystemClock.uptimeMillis();
        }
        // A tick already pending is replaced, so only one chain counts.
        discoverabilityCounterHandler.removeMessages(0);
        discoverabilityCounterHandler.sendEmptyMessage(0);
    }

    private void stopDiscoverabilityCounter() {
        // The start time is cleared only once the window has run out, so stopping and restarting
        // inside the window resumes the count. For example, 130 s after the start of a 120-second
        // window the value is -10 and the time resets.
        if (((Constants.NETWORK_BLUETOOTH_DISCOVERABILITY_SECONDS - (SystemClock.uptimeMillis() - discoverabilityStartedAt) / 1000)) < 0) {
            discoverabilityStartedAt = 0;
        }
        discoverabilityCounterHandler.removeMessages(0);
        textView_discoverability_status.setVisibility(View.GONE);
    }

    private void showNetworkDialog() {
        // An older dialog with the same tag is removed in the same transaction, so two dialogs
        // never stack.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ChooseNetworkDialogFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        ChooseNetworkDialogFragment.newInstance(this).show(ft, ChooseNetworkDialogFragment.class.getCanonicalName());
    }

    @Override
    public void onNetworkTypeSet(NetworkType type, boolean saveAsDefault) {
        if (saveAsDefault) {
            Config.network_server_type = type;
        }
        Log.d(TAG, "Network type chosen: " + type.name());
        Server.createServer(type);
        updateServerState();
    }

    private void initializeListView(View view) {
        // The backing list must be mutable, because updateServerState clears the adapter and
        // refills it.
        clientListAdapter = new ArrayAdapter<>(ContextSingletons.getInstance().activity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView_connected_clients = view.findViewById(R.id.listView_server_connected_clients);
        listView_connected_clients.setAdapter(clientListAdapter);
    }

    private void initializeButtons(View view) {
        button_startStopServer = view.findViewById(R.id.server_toggle_server_button);
        // Restores the checked state for a running server before the listener is attached, so this
        // does not trigger a start.
        if (Server.INSTANCE != null && Server.INSTANCE.getState() != ServerState.IDLE) {
            button_startStopServer.setChecked(true);
        }

        // A running client blocks the server: the toggle goes back off with the listener detached,
        // so the revert does not re-enter this handler. Checking an idle server starts it. Any
        // other change, unchecking included, resets the server, or, with no server, shuts down and
        // asks for a type.
        startStopCheckedChangeListener = (compoundButton, isChecked) -> {
            if (Client.INSTANCE != null && Client.INSTANCE.getState() != ClientState.IDLE) {
                Toast.makeText(ContextSingletons.getInstance(), R.string.server_error_client_running, Toast.LENGTH_SHORT).show();
                button_startStopServer.setOnCheckedChangeListener(null);
                button_startStopServer.setChecked(false);
                button_startStopServer.setOnCheckedChangeListener(startStopCheckedChangeListener);
                return;
            }
            if (isChecked && Server.INSTANCE != null && Server.INSTANCE.getState() == ServerState.IDLE) {
                Server.start();
            } else {
                if (Server.INSTANCE == null) {
                    shutdownServerAndShowDialog();
                } else {
                    resetServer();
                }
            }
        };

        button_startStopServer.setOnCheckedChangeListener(startStopCheckedChangeListener);

        button_renew_discoverability = view.findViewById(R.id.server_discoverability_button);
        // The cast holds because updateServerState shows this button only for a BluetoothServer.
        // A renewal is a new window, so its countdown starts again at 120.
        button_renew_discoverability.setOnClickListener(v -> {
            // Clearing the start time makes the next updateServerState time the renewed window
            // from a fresh timestamp.
            discoverabilityStartedAt = 0;
            ((BluetoothServer) Server.INSTANCE).makeDiscoverable();
        });
        button_renew_discoverability.setVisibility(View.GONE);
        button_renew_discoverability.setEnabled(false);
    }

    /**
     * Needs a non-null Server.INSTANCE, whose type is read before shutdown. It then creates a
     * fresh server of that type without saving the type as default.
     */
    public void resetServer() {
        NetworkType type = Server.INSTANCE.getNetworkType();
        shutdownServer();
        onNetworkTypeSet(type, false);
    }

    private void shutdownServer() {
        Server.shutdown();
        // The toggle is turned off silently before the refresh, so the view matches a stopped
        // server.
        setStartStopButtonChecked(false);
        updateServerState();
    }

    private void shutdownServerAndShowDialog() {
        shutdownServer();
        showNetworkDialog();
    }

    private void setStartStopButtonChecked(boolean checked) {
        // Detaching the listener around setChecked keeps code-driven changes from starting or
        // resetting the server.
        button_startStopServer.setOnCheckedChangeListener(null);
        button_startStopServer.setChecked(checked);
        button_startStopServer.setOnCheckedChangeListener(startStopCheckedChangeListener);
    }

    private void dismissDialogs() {
        // Finds the dialog through the activity's support fragment manager, using the same tag as
        // showNetworkDialog.
        ChooseNetworkDialogFragment dialog = (ChooseNetworkDialogFragment) ContextSingletons.getInstance()
                .activity()
                .getSupportFragmentManager()
                .findFragmentByTag(ChooseNetworkDialogFragment.class.getCanonicalName());

        if (dialog != null) {
            Log.d(TAG, "dismiss old network dialog");
            dialog.dismiss();
        }
    }

}
