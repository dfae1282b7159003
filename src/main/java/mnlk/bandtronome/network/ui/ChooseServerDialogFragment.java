/*
 * Shows a non-cancelable list of server names. The list given to newInstance or setItems backs an
 * ArrayAdapter built in onCreateView. Tapping a row passes the name at that position to the
 * listener's onSelect, and the close button calls onCancel; both then dismiss. updateList swaps
 * the contents while the dialog is shown. The overridden show adds the fragment with a commit that
 * allows state loss.
 */
package mnlk.bandtronome.network.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;

/**
 * A dialog fragment that allows the user to choose a server from a list of servers.
 */
public class ChooseServerDialogFragment extends BandtronomeDialogFragment {

	private final static String TAG = ChooseServerDialogFragment.class.getCanonicalName();
	
	public interface ServersDialogListener {
		void onSelect(String serverName);
		void onCancel();
	}
	
	private ServersDialogListener listener;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept so a click position can be turned back into a name; it must stay in step with the
	 * adapter's contents.
	 */
	private List<String> items;
	
	public static ChooseServerDialogFragment newInstance(ServersDialogListener listener, List<String> items) {
	        ChooseServerDialogFragment frag = new ChooseServerDialogFragment();
	        frag.setListener(listener);
	        frag.setCancelable(false);			
	        frag.setItems(items);

	        return frag;
	    }

	public void setItems(List<String> items) {
		this.items = items;
	}
	
	public void setListener(ServersDialogListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Requires onCreateView to have run, because the adapter is created there and is null before.
	 * The click handler reads this.items, so the field is replaced together with the adapter
	 * contents.
	 */
	public void updateList(List<String> items) {
		this.items = items;
		adapter.clear();
		adapter.addAll(items);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	    
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_choose_server, container, false);
		getDialog().setTitle(R.string.title_dialog_servers);
		
		// Uses the activity from ContextSingletons as the adapter's context, and the field list as
		// the rows.
		adapter = new ArrayAdapter<String>(ContextSingletons.getInstance().activity(), android.R.layout.simple_list_item_1, items);
		ListView list = view.findViewById(R.id.listView_choose_server_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	// The position indexes this.items, so after updateList a tap on row 2 returns the
		    	// third name of the new list.
		    	listener.onSelect(items.get(position));
		    	dismissDialog();
		    }
		});
		
		Button button_cancel = view.findViewById(R.id.button_choose_server_close);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is told before the dialog goes away, mirroring the order used for a
				// selection.
				listener.onCancel();
				dismissDialog();
			}
		});
		
		return view;				
	}
	
	private void dismissDialog() {
		dismiss();
	}
	
	/**
	 * Commits allowing state loss, so showing after the state is saved does not throw. The dialog
	 * is not put on the back stack, whose entry dismiss() could not pop. If an
	 * IllegalStateException is thrown anyway, it is logged and nothing is shown.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
	    try {
	        FragmentTransaction ft = manager.beginTransaction();
	        ft.add(this, tag);
	        ft.commitAllowingStateLoss();
	    } catch (IllegalStateException e) {
	        Log.e("IllegalStateException", "Exception", e);
	    }
	}
}
