/*
 * Shows a dialog where the user picks a time signature's note count and base from two spinners,
 * and reports each change through a callback. newInstance stores the callbacks and starting
 * values. onCreateView builds the view, seeds both spinners from those values and attaches
 * listeners. Each listener calls its callback only when the picked value differs from the stored
 * one, then stores it. So a selection equal to the stored value, such as the one set when the view
 * is built, triggers no callback.
 */
package mnlk.bandtronome.metronome.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Callback;
import mnlk.bandtronome.util.Utils;

public class ChooseTimeSignatureDialogFragment extends BandtronomeDialogFragment {

    private static final String TAG = "mnlk.bandtronome.metronome.ui.ChooseTimeSignatureDialogFragment";

    private Button button_close;
    private Spinner spinner_base;
    private Spinner spinner_notes;

    private int base;
    private int notes;
    private Callback<Integer> baseCallback;
    private Callback<Integer> notesCallback;


    public static ChooseTimeSignatureDialogFragment newInstance(Callback<Integer> notesCallback, Callback<Integer> baseCallback, int notes, int base) {
        ChooseTimeSignatureDialogFragment fragment = new ChooseTimeSignatureDialogFragment();
        fragment.setNotesCallback(notesCallback);
        fragment.setBaseCallback(baseCallback);
        fragment.setNotes(notes);
        fragment.setBase(base);
        // A retained instance keeps these plain fields and callbacks across configuration changes,
        // since none of them is written to a Bundle.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void setNotes(int notes) {
        this.notes = notes;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public void setNotesCallback(Callback<Integer> notesCallback) {
        this.notesCallback = notesCallback;
    }

    public void setBaseCallback(Callback<Integer> baseCallback) {
        this.baseCallback = baseCallback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_choose_time_signature, container, false);
        // This relies on the fragment being shown as a dialog, since getDialog() supplies the
        // title target.
        getDialog().setTitle(R.string.title_dialog_time_signature);
        initializeButtons(v);
        initializeSpinners(v);
        // Tints the divider image inside the inflated layout.
        Utils.tintImageViews((ImageView) v.findViewById(R.id.imageView_divider));
        return v;
    }



    private void initializeButtons(View v) {
        button_close = v.findViewById(R.id.button_time_signature_close);
        button_close.setOnClickListener(view -> dismissDialog());
    }


    /**
     * Both spinners use one scheme: an adapter built from a string-array resource, a custom item
     * layout and the platform dropdown layout. Only how a position maps to a value differs between
     * them.
     */
    private void initializeSpinners(View v) {
        spinner_base = v.findViewById(R.id.spinner_time_signature_base);
        ArrayAdapter<CharSequence> base_adapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.time_signature_base,
                R.layout.spinner_item
        );
        base_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_base.setAdapter(base_adapter);
        // Spinner position i stands for base 2^(i + 1)
        spinner_base.setSelection((int)(Math.log10(base) / Math.log10(2)) - 1);
        spinner_base.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This applies the mapping above: position 0 gives 2 and position 2 gives 2^3 = 8.
                // The cast of Math.pow's double is exact for such small powers of two.
                int newBase = (int)Math.pow(2, i + 1);
                // The comparison against the stored field keeps an unchanged value from reaching
                // the callback. Updating the field first means a repeated identical selection
                // stays silent.
                if (newBase != base) {
                    base = newBase;
                    baseCallback.accept(newBase);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        spinner_notes = v.findViewById(R.id.spinner_time_signature_notes);
        ArrayAdapter<CharSequence> notes_adapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.time_signature_notes,
                R.layout.spinner_item
        );
        notes_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_notes.setAdapter(notes_adapter);
        // Position i stands for i + 1 notes, so 4 notes select position 3.
        spinner_notes.setSelection(notes - 1);

        spinner_notes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This is the inverse of the seeding above: position 3 gives 4 notes.
                int newNotes = i + 1;
                if (newNotes != notes) {
                    notes = newNotes;
                    notesCallback.accept(newNotes);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }


    /**
     * This is called only from the close button. It both dismisses the dialog and commits a
     * separate transaction that removes this fragment from its manager.
     */
    private void dismissDialog() {
        dismiss();
        getFragmentManager().beginTransaction().remove(this).commit();
    }


}
