/*
 * Shows a number picker bounded by min and max, starting at an initial value, and hands the picked
 * number to a callback when the close button is tapped. newInstance fills the public fields before
 * any view exists, and onCreateView copies them into the NumberPicker. The fields therefore have
 * to be set before the dialog is shown.
 */
package mnlk.bandtronome.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Callback;

public class ChooseNumberDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = ChooseNumberDialogFragment.class.getName();

    private Button button_close;

    public int min;

    public int max;

    public int chosen;

    public Callback<Integer> callback;

    public static ChooseNumberDialogFragment newInstance(Callback<Integer> callback, int min, int max, int initial_value) {
        ChooseNumberDialogFragment fragment = new ChooseNumberDialogFragment();

        // Retaining the instance keeps the callback and bounds across configuration changes, since
        // none of them are saved in a Bundle.
        fragment.setRetainInstance(true);

        fragment.setCallback(callback);
        fragment.setMin(min);
        fragment.setMax(max);
        fragment.setChosen(initial_value);

        return fragment;
    }

    public ChooseNumberDialogFragment() {
        // required empty constructor
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setChosen(int chosen) {
        this.chosen = chosen;
    }

    public void setCallback(Callback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_choose_number, container, false);

        NumberPicker number_picker = rootView.findViewById(R.id.numberpicker);
        // The range is set before the value, so setValue is applied against the final min and max.
        number_picker.setMinValue(min);
        number_picker.setMaxValue(max);
        number_picker.setValue(chosen);

        initializeButtons(rootView, number_picker);

        return rootView;
    }

    private void initializeButtons(View rootView, NumberPicker number_picker) {
        button_close = rootView.findViewById(R.id.button_numberpicker_close);
        button_close.setOnClickListener(view -> {
            // The picker's current value goes to the callback first, and only then does the dialog
            // close.
            callback.accept(number_picker.getValue());

            dismissDialog();
        });
    }

    private void dismissDialog() {
        // After dismiss, the fragment is also removed from the fragment manager with its own
        // transaction.
        dismiss();
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
