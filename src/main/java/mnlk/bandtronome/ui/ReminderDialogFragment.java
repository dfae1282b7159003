/*
 * Shows a reminder dialog whose description is filled with the app run count from Config and a
 * minutes value from the hosting activity. It offers two buttons: one only closes the dialog, and
 * the other asks the activity to open the support page and then closes the dialog. The views are
 * inflated from the dialog_support_reminder layout and the title uses the same welcome string as
 * WelcomeDialogFragment.
 */
package mnlk.bandtronome.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Config;

public class ReminderDialogFragment extends BandtronomeDialogFragment {

    private static final String TAG = ReminderDialogFragment.class.getName();

    private Button button_close;
    private Button button_support;

    public static ReminderDialogFragment newInstance() {
        return new ReminderDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_support_reminder, container, false);
        getDialog().setTitle(R.string.title_welcome);

        TextView textView = view.findViewById(R.id.reminder_description);
        // The format string gets two arguments in this order, first the run count and then the
        // activity's minutes, so the placeholders in support_reminder must follow the same order.
        textView.setText(getString(R.string.support_reminder, Config.main_number_of_app_runs,
                ContextSingletons.getInstance().activity().getMinutes()));

        initializeButtons(view);

        return view;
    }

    private void initializeButtons(View view) {
        button_close = view.findViewById(R.id.reminder_button_cancel);
        button_close.setOnClickListener(v -> dismiss());

        button_support = view.findViewById(R.id.reminder_button_support);
        // Support first asks the activity to show its support page and only then closes this
        // dialog.
        button_support.setOnClickListener(v -> {
            ContextSingletons.getInstance().activity().showSupportPage();
            dismiss();
        });
    }

}
