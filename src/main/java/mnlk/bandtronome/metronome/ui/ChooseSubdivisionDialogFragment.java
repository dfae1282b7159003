/*
 * Shows a dialog for picking a beat subdivision from 1 to 6, hands the pick to a Callback<Integer>
 * and then closes. newInstance stores the current count, the time-signature base and the callback
 * in fields before the dialog is shown. onCreateView inflates the layout and binds six radio
 * buttons and six images, with each pair tied to one value. It then checks the button for the
 * current count and, for a base of 8, hides the odd choices. A tap on any radio button or image
 * sends its value to the callback and dismisses the dialog.
 */
package mnlk.bandtronome.metronome.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Callback;
import mnlk.bandtronome.util.Utils;

public class ChooseSubdivisionDialogFragment extends BandtronomeDialogFragment {

    private static final String TAG = ChooseSubdivisionDialogFragment.class.getCanonicalName();

    /**
     * Receives the chosen count, from 1 to 6, from SubdivisionClickListener just before the dialog
     * closes; it must be set before any choice is tapped.
     */
    private Callback<Integer> callback;

    /**
     * Count to pre-check when the view is built; 1 to 6 checks the matching button, and any other
     * value, such as 0, leaves all six unchecked.
     */
    int initialSubdivisions;
    /**
     * Only the value 8 changes the layout, by hiding choices 1, 3 and 5; every other base shows
     * all six choices.
     */
    int timeSignatureBase;

    private Button button_close;

    private RadioButton radioButton_sub1;
    private RadioButton radioButton_sub2;
    private RadioButton radioButton_sub3;
    private RadioButton radioButton_sub4;
    private RadioButton radioButton_sub5;
    private RadioButton radioButton_sub6;

    private ImageView imageView_sub1;
    private ImageView imageView_sub2;
    private ImageView imageView_sub3;
    private ImageView imageView_sub4;
    private ImageView imageView_sub5;
    private ImageView imageView_sub6;

    /**
     * All three values live in plain fields. updateCheckRadioButton reads them only when the view
     * is built, so they must be set before the dialog is shown. The instance is retained to keep
     * them and the callback across configuration changes.
     */
    public static ChooseSubdivisionDialogFragment newInstance(int currentSubdivisions, int currentTimeSignatureBase, Callback<Integer> callback) {
        ChooseSubdivisionDialogFragment fragment = new ChooseSubdivisionDialogFragment();
        fragment.setCallback(callback);
        fragment.setInitialSubdivisions(currentSubdivisions);
        fragment.setTimeSignatureBase(currentTimeSignatureBase);
        fragment.setRetainInstance(true);

        return fragment;
    }

    public void setCallback(Callback<Integer> callback) {
        this.callback = callback;
    }

    public void setInitialSubdivisions(int initialSubdivisions) {
        this.initialSubdivisions = initialSubdivisions;
    }

    public void setTimeSignatureBase(int timeSignatureBase) {
        this.timeSignatureBase = timeSignatureBase;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_subdivisions, container, false);
        getDialog().setTitle(R.string.title_dialog_subdivisions);
        // These three initializers must run before updateCheckRadioButton and the tint call,
        // because both of those read the view fields that the initializers assign.
        initializeButtons(view);
        initializeRadioButtons(view);
        initializeImageViews(view);
        updateCheckRadioButton();
        Utils.tintImageViews(imageView_sub1, imageView_sub2, imageView_sub3, imageView_sub4, imageView_sub5, imageView_sub6);

        return view;
    }

    private void initializeButtons(View view) {
        this.button_close = view.findViewById(R.id.button_subdivisions_close);
        // Closing reports nothing to the callback, so the caller's subdivision stays as it was
        // unless a choice is tapped.
        button_close.setOnClickListener(clickedView -> dismissDialog());
    }

    private void updateCheckRadioButton() {
        // All six are cleared first so that at most one ends up checked, whatever state the
        // inflated layout started with.
        radioButton_sub1.setChecked(false);
        radioButton_sub2.setChecked(false);
        radioButton_sub3.setChecked(false);
        radioButton_sub4.setChecked(false);
        radioButton_sub5.setChecked(false);
        radioButton_sub6.setChecked(false);

        // For example, an initialSubdivisions of 4 leaves radioButton_sub4 as the only checked
        // button.
        switch (initialSubdivisions) {
            case 1:
                radioButton_sub1.setChecked(true);
                break;
            case 2:
                radioButton_sub2.setChecked(true);
                break;
            case 3:
                radioButton_sub3.setChecked(true);
                break;
            case 4:
                radioButton_sub4.setChecked(true);
                break;
            case 5:
                radioButton_sub5.setChecked(true);
                break;
            case 6:
                radioButton_sub6.setChecked(true);
                break;
        }

        // With a base of 8, choices 1, 3 and 5 and their images are hidden and disabled together,
        // leaving only 2, 4 and 6 to tap; GONE also removes them from the layout's spacing.
        if (timeSignatureBase == 8) {
            radioButton_sub1.setVisibility(View.GONE);
            radioButton_sub1.setEnabled(false);
            imageView_sub1.setVisibility(View.GONE);
            imageView_sub1.setEnabled(false);

            radioButton_sub3.setVisibility(View.GONE);
            radioButton_sub3.setEnabled(false);
            imageView_sub3.setVisibility(View.GONE);
            imageView_sub3.setEnabled(false);

            radioButton_sub5.setVisibility(View.GONE);
            radioButton_sub5.setEnabled(false);
            imageView_sub5.setVisibility(View.GONE);
            imageView_sub5.setEnabled(false);
        }
    }

    /**
     * Each radio button gets its own click listener that carries its value, so a tap reports the
     * choice directly instead of going through a checked-state change.
     */
    private void initializeRadioButtons(View view) {
        this.radioButton_sub1 = view.findViewById(R.id.radioButton_subdivisions_1);
        this.radioButton_sub1.setOnClickListener(new SubdivisionClickListener(1));

        this.radioButton_sub2 = view.findViewById(R.id.radioButton_subdivisions_2);
        this.radioButton_sub2.setOnClickListener(new SubdivisionClickListener(2));

        this.radioButton_sub3 = view.findViewById(R.id.radioButton_subdivisions_3);
        this.radioButton_sub3.setOnClickListener(new SubdivisionClickListener(3));

        this.radioButton_sub4 = view.findViewById(R.id.radioButton_subdivisions_4);
        this.radioButton_sub4.setOnClickListener(new SubdivisionClickListener(4));

        this.radioButton_sub5 = view.findViewById(R.id.radioButton_subdivisions_5);
        this.radioButton_sub5.setOnClickListener(new SubdivisionClickListener(5));

        this.radioButton_sub6 = view.findViewById(R.id.radioButton_subdivisions_6);
        this.radioButton_sub6.setOnClickListener(new SubdivisionClickListener(6));
    }

    /**
     * Each image gets the same value as its radio button, so tapping image 3 has exactly the same
     * effect as tapping radio button 3.
     */
    private void initializeImageViews(View view) {
        this.imageView_sub1 = view.findViewById(R.id.imageView_subdivisions_1);
        this.imageView_sub1.setOnClickListener(new SubdivisionClickListener(1));

        this.imageView_sub2 = view.findViewById(R.id.imageView_subdivisions_2);
        this.imageView_sub2.setOnClickListener(new SubdivisionClickListener(2));

        this.imageView_sub3 = view.findViewById(R.id.imageView_subdivisions_3);
        this.imageView_sub3.setOnClickListener(new SubdivisionClickListener(3));

        this.imageView_sub4 = view.findViewById(R.id.imageView_subdivisions_4);
        this.imageView_sub4.setOnClickListener(new SubdivisionClickListener(4));

        this.imageView_sub5 = view.findViewById(R.id.imageView_subdivisions_5);
        this.imageView_sub5.setOnClickListener(new SubdivisionClickListener(5));

        this.imageView_sub6 = view.findViewById(R.id.imageView_subdivisions_6);
        this.imageView_sub6.setOnClickListener(new SubdivisionClickListener(6));
    }

    /**
     * Carries one fixed subdivision value; each tap reports that value once and then closes the
     * dialog.
     */
    private class SubdivisionClickListener implements View.OnClickListener {
        private final int subdiv;

        SubdivisionClickListener(int subdiv) {
            this.subdiv = subdiv;
        }
        @Override
        public void onClick(View view) {
            Log.v(TAG, "Click for subdivisions: "  + subdiv);
            callback.accept(subdiv);
            dismissDialog();
        }
    }

    /**
     * Dismisses the dialog and then commits a separate transaction that also removes this fragment
     * from its fragment manager.
     */
    private void dismissDialog() {
        dismiss();
        getFragmentManager().beginTransaction().remove(ChooseSubdivisionDialogFragment.this).commit();
    }
}
