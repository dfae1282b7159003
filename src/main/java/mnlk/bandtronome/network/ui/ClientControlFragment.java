/*
 * Screen for running as a client: a start/stop toggle, resync and manual-offset buttons, and
 * status text that reflects Client.INSTANCE. On start it either asks for a network type through
 * ChooseNetworkDialogFragment or creates the client with the stored type, passing the type to the
 * ClientControlListener taken from ContextSingletons in onAttach. Server choices return through
 * ServersDialogListener: onSelect connects and onCancel resets the client. updateClientState
 * redraws labels and enables controls from the client's state and hostname, and it runs after each
 * create or shutdown. The toggle's listener is detached whenever code sets the toggle, so those
 * changes do not re-enter the start/stop logic.
 */
package mnlk.bandtronome.network.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ServerState;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.RepeatListener;

public class ClientControlFragment extends Fragment implements ChooseNetworkDialogFragment.NetworkDialogListener, ChooseServerDialogFragment.ServersDialogListener {

	private final static String TAG = ClientControlFragment.class.getCanonicalName();
	
	public interface ClientControlListener {
		void onClientDisconnect();
		void onClientSearchServer();
		void onCreateClient(NetworkType targetType);
	}

	private ClientControlListener listener;
	
	private ToggleButton button_startClient;
	
	private Button button_resync;
	private Button button_manual_offset_up;
	private Button button_manual_offset_down;
	private CompoundButton.OnCheckedChangeListener startStopCheckedChangeListener;
	
	private TextView textView_status;
	private TextView textView_type;
	private TextView textView_local_address;
	private TextView textView_manual_offset_value;
	private TextView textView_manual_offset_label;
	private TextView textView_manual_offset_ms_label;
	
	private RelativeLayout container_local_address;

	public static ClientControlFragment newInstance() {
		return new ClientControlFragment();
	}
	
	@Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

		((BandtronomeActivity) activity).onSectionAttached(3);
		
        try {
        	// The listener comes from the singleton, not the activity; a ClassCastException is
        	// caught and leaves it unset.
        	listener = ContextSingletons.getInstance().listeners();
        } catch (ClassCastException e) {
        }
    }

	@Override
	public void onStart() {
		super.onStart();

		// Dismisses any leftover network dialog before deciding whether a new one is needed, so
		// two are never stacked.
		dismissDialogs();

		// With no stored type and no client, it asks. With a stored type such as BLUETOOTH and no
		// client, it creates one directly without re-saving. If a client already exists, nothing
		// happens.
		if (Config.network_client_type == NetworkType.UNSET && Client.INSTANCE == null) {
			showNetworkDialog();
		} else if (Client.INSTANCE == null) {
			onNetworkTypeSet(Config.network_client_type, false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.d(TAG, "onCreateOptionsMenu");

		// Clears items other fragments placed in the menu, so only the client menu remains.
		menu.clear();
		
		inflater.inflate(R.menu.menu_client, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_client_change_type) {
			// The stored type is cleared first, so the dialog appears, and the next onStart with
			// no client also prompts again.
			Config.network_client_type = NetworkType.UNSET;
			shutdownClientAndShowDialog();
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void showNetworkDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag(ChooseNetworkDialogFragment.class.getCanonicalName());
		if (prev != null) {
		    ft.remove(prev);
		}
		
		ChooseNetworkDialogFragment dialogFragment = ChooseNetworkDialogFragment.newInstance(this);
		dialogFragment.show(ft, ChooseNetworkDialogFragment.class.getCanonicalName());
	}
	
	@Override
	public void onNetworkTypeSet(NetworkType targetType, boolean rememberSelection) {
		// Config changes only when "remember" was checked; otherwise the choice applies to this
		// client alone.
		if (rememberSelection) {
			Config.network_client_type = targetType;
		}

		// Creating the client is delegated to the listener; updateClientState then reads the
		// resulting Client.INSTANCE.
		listener.onCreateClient(targetType);
		updateClientState();
	}

	@Override
	public void onSelect(String serverName) {
		// Assumes a client exists, since server lists only come from a running client.
		Client.INSTANCE.connectToChosenServer(serverName);		
	}
	
	@Override
	public void onCancel() {
		Client.INSTANCE.handleDialogDismiss();
		
		// Cancelling a server choice shuts the client down and recreates it with its previous
		// type.
		resetClient();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_client_control, container, false);
		
		initializeButtons(view);
		initializeTextViews(view);
		
		// Assigned before updateClientState, which toggles this container's visibility.
		container_local_address = view.findViewById(R.id.client_local_address_container);
		
		updateClientState();
		
		return view;
	}

	public void resetClient() {
		// The type is read before shutdown so that the same type is used to create the replacement
		// client.
		NetworkType type = Client.INSTANCE.getNetworkType();
		
		shutdownClient();
		
		onNetworkTypeSet(type, false);
	}

	public void shutdownClientUi() {
		setControlsEnabled(false);

		// The listener is removed so that unchecking the toggle does not fire
		// startStopCheckedChangeListener; it is then restored.
		button_startClient.setOnCheckedChangeListener(null);
		button_startClient.setChecked(false);
		button_startClient.setOnCheckedChangeListener(startStopCheckedChangeListener);
	}

	public void shutdownClient() {
		listener.onClientDisconnect();

		shutdownClientUi();
		
		updateClientState();
	}
	
	private void shutdownClientAndShowDialog() {
		shutdownClient();
		showNetworkDialog();
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();

		// Only a client that is still searching is shut down on detach; a connected client keeps
		// running.
		if (Client.INSTANCE != null && Client.INSTANCE.getState() == ClientState.SEARCHING) {
			shutdownClient();
		}
	}

	private void initializeButtons(View view) {

		button_startClient = view.findViewById(R.id.client_toggle_client_button);
		// The toggle starts checked whenever a client exists and is not idle.
		button_startClient.setChecked((Client.INSTANCE != null) && (Client.INSTANCE.getState() != ClientState.IDLE));
		startStopCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A running server overrides everything: a toast is shown and the toggle is
				// reverted without re-triggering this listener.
				if ((Server.INSTANCE != null) && (Server.INSTANCE.getState() != ServerState.IDLE)) {
					Toast.makeText(ContextSingletons.getInstance(), R.string.client_error_server_running, Toast.LENGTH_SHORT).show();
					
					button_startClient.setOnCheckedChangeListener(null);
					button_startClient.setChecked(false);
					button_startClient.setOnCheckedChangeListener(startStopCheckedChangeListener);
				} else if (isChecked && (Client.INSTANCE != null) && (Client.INSTANCE.getState() == ClientState.IDLE)) {
					listener.onClientSearchServer();
				} else if (Client.INSTANCE == null) {
					shutdownClientAndShowDialog();
				} else {
					resetClient();
				}
			}
		};
		button_startClient.setOnCheckedChangeListener(startStopCheckedChangeListener);
		
		button_resync = view.findViewById(R.id.client_resync_button);
		button_resync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no client, pressing resync just brings the UI back to its shut-down state.
				if (Client.INSTANCE != null)
					Client.INSTANCE.resync();
				else
					shutdownClient();
			}
		});
		
		button_manual_offset_down = view.findViewById(R.id.client_manual_offset_down_button);
		button_manual_offset_down.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	if (Client.INSTANCE != null) {
		    		Client.INSTANCE.decreaseManualOffset();
		    		
		    		// The pre-decrement updates the stored offset and shows the new value, for
		    		// example 0 becomes -1, alongside the client's own decrease.
		    		textView_manual_offset_value.setText(String.valueOf(--Config.client_manual_offset));
		    	}
		    	else
		    		shutdownClient();
		    }
		}, null));
		
		button_manual_offset_up = view.findViewById(R.id.client_manual_offset_up_button);
		button_manual_offset_up.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	if (Client.INSTANCE != null) {
		    		Client.INSTANCE.increaseManualOffset();
		    		
		    		// The stored offset is incremented the same way, for example -1 becomes 0, in
		    		// step with the client.
		    		textView_manual_offset_value.setText(String.valueOf(++Config.client_manual_offset));
		    	}
		    	else
		    		shutdownClient();
		    }
		}, null));
	}
	
	private void initializeTextViews(View view) {
		textView_status = view.findViewById(R.id.client_status);
		textView_type = view.findViewById(R.id.client_type);
		
		textView_manual_offset_value = view.findViewById(R.id.client_manual_offset_value);
		textView_manual_offset_value.setText(String.valueOf(Config.client_manual_offset));
		
		textView_manual_offset_label = view.findViewById(R.id.client_manual_offset_label);
		textView_manual_offset_ms_label = view.findViewById(R.id.client_manual_offset_ms_label);
		
		textView_local_address = view.findViewById(R.id.client_local_adress);
	}

	/**
	 * The start toggle is left out, so the client can still be started or stopped while the other
	 * controls are disabled.
	 */
	public void setControlsEnabled(boolean enabled) {
		Log.d(TAG, "Setting client controls " + enabled);
		
		textView_manual_offset_value.setEnabled(enabled);
		textView_manual_offset_label.setEnabled(enabled);
		textView_manual_offset_ms_label.setEnabled(enabled);
		button_manual_offset_up.setEnabled(enabled);
		button_manual_offset_down.setEnabled(enabled);
		
		button_resync.setEnabled(enabled);
	}

	public void updateClientState() {
		// The offset and resync controls are enabled only once a hostname is known. The status
		// then reads "<state> <to> <hostname>"; without a hostname, it shows only the state.
		if (Client.INSTANCE != null && Client.INSTANCE.getState() != ClientState.IDLE) {
			String hostname = Client.INSTANCE.getHostname();
			if (hostname != null) {
				setControlsEnabled(true);
				
				textView_status.setText(Client.INSTANCE.getState().getString() + " " + getString(R.string.client_status_to) + " " + hostname);
			} else {
				setControlsEnabled(false);
				
				textView_status.setText(Client.INSTANCE.getState().getString());
			}

			container_local_address.setVisibility(View.VISIBLE);

			textView_type.setText(Client.INSTANCE.getNetworkType().name());
			textView_local_address.setText(Client.INSTANCE.getLocalAddress());
		} else {
			// Covers both no client and an idle client: controls are disabled and the toggle is
			// unchecked silently.
			shutdownClientUi();
			
			textView_type.setText("");
			textView_status.setText(ClientState.IDLE.getString());
			// disconnecting clears the offset
			textView_manual_offset_value.setText(String.valueOf(Config.client_manual_offset));
			
			container_local_address.setVisibility(View.GONE);
		}
	}
	
	private void dismissDialogs() {
		String dialogTag = ChooseNetworkDialogFragment.class.getCanonicalName();
		// Looks the dialog up by the same tag that showNetworkDialog uses when it shows the
		// dialog.
		ChooseNetworkDialogFragment prev = (ChooseNetworkDialogFragment) ContextSingletons.getInstance().activity().getSupportFragmentManager().findFragmentByTag(dialogTag);
		if (prev != null) {
			Log.d(TAG, "dismiss old network dialog");
			prev.dismiss();
		}
	}
}
