/*
 * Shows a non-cancelable dialog with one button per network type (wifi, ad-hoc, Bluetooth), a
 * cancel button and a "remember" checkbox. onCreateView inflates the layout, wires the buttons and
 * checkbox, then enables or relabels each type button from its availability check. A type button
 * passes its type and the current checkbox state to the listener given to newInstance, then
 * dismisses and removes the fragment. Cancel and the back key instead dismiss and forward a back
 * press to the activity. Clicks call the listener without a null check, so it must be set first.
 */
package mnlk.bandtronome.network.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.util.BandtronomeDialogFragment;

/**
 * A dialog fragment that allows the user to choose what network type should be used.
 */
public class ChooseNetworkDialogFragment extends BandtronomeDialogFragment {

	private final static String TAG = ChooseNetworkDialogFragment.class.getCanonicalName();
	
	public interface NetworkDialogListener {
		void onNetworkTypeSet(NetworkType targetType, boolean rememberSelection);
	}
	
	private NetworkDialogListener listener;
	
	private Button button_wifi;
	private Button button_adhoc;
	private Button button_bluetooth;
	private Button button_cancel;
	private CheckBox check_remember;

	/**
	 * Mirrors the checkbox and starts false, so a click before the checkbox is touched reports no
	 * remembering.
	 */
	private boolean remember = false;
	
	@Override
	public void onResume() {
		super.onResume();
		// Installed here because the dialog exists by now. Returning true consumes every key, but
		// only the back key acts.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissDialog();
					ContextSingletons.getInstance().activity().onBackPressed();
				}

				return true;
			}
		});
	}

	public static ChooseNetworkDialogFragment newInstance(NetworkDialogListener listener) {
	        ChooseNetworkDialogFragment frag = new ChooseNetworkDialogFragment();
	        frag.setListener(listener);
			// Touching outside or the default back handling cannot close the dialog; only the
			// buttons and the key listener above do.
			frag.setCancelable(false);
			// Keeps the fragment, and so its listener field, across configuration changes instead
			// of recreating it without one.
			frag.setRetainInstance(true);
	        
	        return frag;
	    }

	public void setListener(NetworkDialogListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_choose_network, container, false);
		getDialog().setTitle(R.string.title_dialog_network);
		
		initializeButtons(view);
		initializeCheckboxes(view);
		// Must run after initializeButtons, since it writes to the button fields that call
		// assigns.
		updateButtonStates();
	
		return view;				
	}

	private void updateButtonStates() {
		// isWifiAvailable returns true, so this branch is never taken.
		if (!isWifiAvailable()) {
			button_wifi.setEnabled(false);
			button_wifi.setText(R.string.network_wifi_disabled);
		} else {
			button_wifi.setEnabled(true);
			button_wifi.setText(R.string.network_wifi);
		}
		
		if (!isAdHocAvailable()) {
			button_adhoc.setEnabled(false);
			button_adhoc.setText(R.string.network_adhoc_disabled);
		} else {
			button_adhoc.setEnabled(true);
			button_adhoc.setText(R.string.network_adhoc);
		}
	
		if (!isBluetoothAvailable()) {
			button_bluetooth.setEnabled(false);
			button_bluetooth.setText(R.string.network_bluetooth_disabled);
		} else {
			button_bluetooth.setEnabled(true);
			button_bluetooth.setText(R.string.network_bluetooth);
		}	
	}
	
	private boolean isAdHocAvailable() {
		// A missing connectivity service counts as no ad-hoc support.
		ConnectivityManager cMgr = (ConnectivityManager) ContextSingletons.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cMgr == null) {
			return false;
		} else {
			// Ad-hoc availability is judged by the wifi network
			return cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable();
		}
	}

	private boolean isWifiAvailable() {
		// Wifi is always reported as available
		return true;
	}

	private boolean isBluetoothAvailable() {
		// The default adapter is null on devices without Bluetooth hardware, which disables the
		// button.
		return BluetoothAdapter.getDefaultAdapter() != null;
	}
	
	private void initializeButtons(View view) {
		button_wifi  = view.findViewById(R.id.network_wifi_button);
		button_wifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNetworkTypeSet(NetworkType.WIFI, remember);
				dismissDialog();
			}
		});
		
		button_adhoc = view.findViewById(R.id.network_adhoc_button);
		button_adhoc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNetworkTypeSet(NetworkType.AD_HOC, remember);
				dismissDialog();
			}
		});
		
		button_bluetooth = view.findViewById(R.id.network_bluetooth_button);
		button_bluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNetworkTypeSet(NetworkType.BLUETOOTH, remember);
				dismissDialog();
			}
		});

		button_cancel = view.findViewById(R.id.network_button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog();
				ContextSingletons.getInstance().activity().onBackPressed();
			}
		});
	}
	
	private void initializeCheckboxes(View view) {
		check_remember = view.findViewById(R.id.network_checkBox_remember);
		check_remember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored value is read when a type button is clicked, not when the box
				// changes.
				remember = isChecked;
			}
		});
	}
	
	private void dismissDialog() {
		dismiss();
		// After dismissing, this also removes the fragment from its manager in a separate
		// transaction.
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
