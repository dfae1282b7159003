/*
 * Shows a consent dialog with accept and decline buttons. Both buttons store the user settings
 * through Config and close the dialog, and accept also calls the activity's activation method.
 * Because the fragment is not cancelable, back presses and outside touches don't close it, so the
 * user has to answer with one of the buttons.
 */
package mnlk.bandtronome.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Config;

public class FabricDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = FabricDialogFragment.class.getName();

    private Button button_accept;

    private Button button_decline;

    public static FabricDialogFragment newInstance() {
        FabricDialogFragment fragment = new FabricDialogFragment();
        // the dialog does not exist yet, so the flag is set on the fragment itself
        fragment.setCancelable(false);

        return fragment;
    }

    public FabricDialogFragment() {
        // required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fabric, container, false);

        // The title is set on the dialog object, which exists by the time onCreateView runs for a
        // fragment shown as a dialog.
        getDialog().setTitle(R.string.title_consent);

        initializeButtons(rootView);

        return rootView;
    }

    private void initializeButtons(View rootView) {
        button_accept = rootView.findViewById(R.id.fabric_button_accept);
        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both handlers store the user settings before dismissing; accept calls into the
                // activity between those two steps.
                Config.storeUserSettings();

                ContextSingletons.getInstance().activity().activateFabric();

                dismiss();
            }
        });

        button_decline = rootView.findViewById(R.id.fabric_button_decline);
        button_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Config.storeUserSettings();

                dismiss();
            }
        });
    }
}
