/*
 * Shows a titled dialog that repeats the about screen's usage summary and offers a cancel button
 * and a rate button. Rating goes through the activity, and the dialog then closes.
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

public class RateAppDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = RateAppDialogFragment.class.getName();

    private Button button_close;

    private Button button_rate_app;

    public RateAppDialogFragment() {
        // required empty constructor
    }

    public static RateAppDialogFragment newInstance() {
        return new RateAppDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rate_app, container, false);

        // The title is set on the dialog object, which exists by the time onCreateView runs for a
        // fragment shown as a dialog.
        getDialog().setTitle(R.string.title_rate_app);

        initializeButtons(rootView);
        initializeTextViews(rootView);

        return rootView;
    }

    private void initializeButtons(View rootView) {
        button_close = rootView.findViewById(R.id.rate_app_button_cancel);
        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        button_rate_app = rootView.findViewById(R.id.rate_app_button_rate);
        button_rate_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rating is started through the activity before the dialog is dismissed.
                ContextSingletons.getInstance().activity().rateApp();

                dismiss();
            }
        });
    }

    private void initializeTextViews(View rootView) {
        TextView text_view = rootView.findViewById(R.id.rate_app_info);
        // Uses the same about_info format as the about screen: the run count first, then the
        // activity's usage time.
        text_view.setText(getString(R.string.about_info, Config.main_number_of_app_runs, ContextSingletons.getInstance().activity().getUsageTime()));
    }
}
