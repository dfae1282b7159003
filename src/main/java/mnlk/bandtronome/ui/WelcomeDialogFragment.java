/*
 * Shows a welcome dialog inflated from the dialog_welcome layout, with the welcome title and a
 * single button that closes the dialog.
 */
package mnlk.bandtronome.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;

public class WelcomeDialogFragment extends BandtronomeDialogFragment {

    private static final String TAG = WelcomeDialogFragment.class.getName();

    private Button button_close;

    public static WelcomeDialogFragment newInstance() {
        return new WelcomeDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_welcome, container, false);
        // The title is set on the dialog object itself, so this fragment only works while it is
        // shown as a dialog and getDialog() returns one.
        getDialog().setTitle(R.string.title_welcome);

        initializeButtons(view);

        return view;
    }

    private void initializeButtons(View view) {
        button_close = view.findViewById(R.id.welcome_button_cancel);
        button_close.setOnClickListener(v -> dismiss());
    }

}
