/*
 * Edits a song part in place: its name and its list of bars, each a Repeatable wrapping a Bar with
 * a repeat count, time signature, bpm and subdivisions. BarArrayAdapter shows one row per bar plus
 * an extra last row that adds a bar when tapped. Each bar row opens picker dialogs whose callbacks
 * write the new value straight into that bar and redraw with notifyDataSetChanged. The up, down
 * and remove icons call SongPart methods by row position. Bar edits take effect immediately on the
 * shared SongPart, while the name is only written when close succeeds, after which the listener's
 * onDismiss runs and the dialog closes.
 */
package mnlk.bandtronome.playlist.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.ui.ChooseSubdivisionDialogFragment;
import mnlk.bandtronome.metronome.ui.ChooseTimeSignatureDialogFragment;
import mnlk.bandtronome.playlist.Bar;
import mnlk.bandtronome.playlist.Repeatable;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.ui.ChooseNumberDialogFragment;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Callback;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

public class EditSongPartDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = EditSongPartDialogFragment.class.getCanonicalName();

    public interface EditSongPartListener {
        void onDismiss();
    }

    /**
     * Not cancelable, so the close button is the only way out and the name check always runs
     * before leaving; the SongPart reference stored here is the one every edit below writes into.
     */
    public static EditSongPartDialogFragment newInstance(SongPart songPart, EditSongPartListener listener) {
        EditSongPartDialogFragment dialogFragment = new EditSongPartDialogFragment();
        dialogFragment.setCancelable(false);
        dialogFragment.setRetainInstance(true);
        dialogFragment.setSongPart(songPart);
        dialogFragment.setListener(listener);
        return dialogFragment;
    }

    EditSongPartListener listener;
    public SongPart songPart;

    public void setListener(EditSongPartListener listener) {
        this.listener = listener;
    }

    public void setSongPart(SongPart songPart) {
        this.songPart = songPart;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_edit_songpart, container, false);
        getDialog().setTitle(ContextSingletons.getInstance().getString(R.string.playlist_title_songpart));

        // The adapter keeps this list reference and counts its rows from it, so changes SongPart
        // makes to this same list show after notifyDataSetChanged.
        BarArrayAdapter barsAdapter = new BarArrayAdapter(ContextSingletons.getInstance().activity(), R.layout.playlist_list_item_bar, songPart.bars);
        ListView barsListView = v.findViewById(R.id.listView_bars_list);

        barsListView.setAdapter(barsAdapter);
        barsListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // Only the extra last row reacts to a row tap: with 3 bars, position 3 adds a bar,
            // while bar rows react through their own field listeners.
            if(position == songPart.bars.size()) {
                songPart.addBar();
                barsAdapter.notifyDataSetChanged();
            }
        });

        EditText songPartNameEditText = v.findViewById(R.id.dialog_songpart_name);
        songPartNameEditText.setText(songPart.name);

        Button buttonClose = v.findViewById(R.id.button_edit_songpart_close);
        buttonClose.setOnClickListener((View view) -> {
            // Only an exactly empty name is rejected, and the dialog then stays open with a
            // message; a name of spaces passes.
            if(songPartNameEditText.getText().toString().equals("")) {
                Toast.makeText(ContextSingletons.getInstance(), getString(R.string.playlist_songpart_enter_name), Toast.LENGTH_SHORT).show();
            } else {
                // The name is stored only here, on a successful close, unlike bar changes which
                // are already applied.
                songPart.name = songPartNameEditText.getText().toString();
                dismissDialog();
            }
        });

        barsAdapter.notifyDataSetChanged();
        return v;
    }

    private void dismissDialog() {
        // The listener is told before the dialog is dismissed.
        listener.onDismiss();
        dismiss();
    }

    /**
     * Adapter over the part's bars that adds one extra row after the last bar, drawn as an add
     * button, and wires each bar row to its pickers and move and remove icons.
     */
    private class BarArrayAdapter extends ArrayAdapter<Repeatable<Bar>> {

        List<Repeatable<Bar>> bars;

        BarArrayAdapter(Context context, int resource, List<Repeatable<Bar>> b) {
            super(context, resource, b);
            bars = b;
        }

        @Override
        public Repeatable<Bar> getItem(int position) {
            if(position == bars.size()) return null; // the extra last row is the "add" button
            else return super.getItem(position);
        }

        @Override
        public int getCount() {
            // One more than the bar count, so the add row exists even with no bars: 0 bars give 1
            // row, 3 bars give 4.
            return bars.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled view may have been the add row or another bar, so texts and visibilities
            // are reset below before this row's values are set.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)ContextSingletons.getInstance().activity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.playlist_list_item_bar, null);
            }

            final boolean addRow = position == bars.size();

            TextView timesText = v.findViewById(R.id.text_bar_times);
            TextView timeSigText = v.findViewById(R.id.text_bar_time_signature);
            TextView bpmText = v.findViewById(R.id.text_bar_speed);
            ImageView subDivImage = v.findViewById(R.id.image_bar_subdivisions);

            timesText.setText("");
            timeSigText.setText("");
            bpmText.setText("");

            ImageView iconUp = v.findViewById(R.id.indicator_up);
            ImageView iconDown = v.findViewById(R.id.indicator_down);
            ImageView iconRemove = v.findViewById(R.id.indicator_remove);
            ImageView iconAdd = v.findViewById(R.id.indicator_add);

            iconUp.setVisibility(View.VISIBLE);
            iconDown.setVisibility(View.VISIBLE);
            iconRemove.setVisibility(View.VISIBLE);
            iconAdd.setVisibility(View.VISIBLE);
            bpmText.setVisibility(View.VISIBLE);
            timesText.setVisibility(View.VISIBLE);
            timeSigText.setVisibility(View.VISIBLE);
            subDivImage.setVisibility(View.VISIBLE);

            // In the add row, INVISIBLE views keep their space so the add icon stays aligned with
            // bar rows, and GONE views take none.
            if(addRow) {
                iconUp.setVisibility(View.INVISIBLE);
                iconDown.setVisibility(View.INVISIBLE);
                iconRemove.setVisibility(View.GONE);
                bpmText.setVisibility(View.INVISIBLE);
                timesText.setVisibility(View.GONE);
                timeSigText.setVisibility(View.INVISIBLE);
                subDivImage.setVisibility(View.INVISIBLE);
            } else {
                iconAdd.setVisibility(View.GONE);

                if (bars.size() > 0){
                    Repeatable<Bar> bar = bars.get(position);
                    timesText.setText(bar.times + " x");
                    timeSigText.setText(bar.playable.timeSignatureNotes + "/" + bar.playable.timeSignatureBase);
                    bpmText.setText(bar.playable.bpm + " bpm");

                    Utils.updateSubdivisionImage(subDivImage, bar.playable.subdivisions, 50, 50);

                    // Each listener captures the bar drawn at this position; after a move the rows
                    // are redrawn, so fresh listeners replace these.
                    timesText.setOnClickListener((View view) -> {
                        showTimesDialog(bar, (Integer times) -> {
                            bar.times = times;
                            notifyDataSetChanged();
                        });
                    });

                    timeSigText.setOnClickListener((View view) -> {
                        // The picked numerator and denominator are narrowed to byte before
                        // storing.
                        showTimeSignatureDialog(bar,
                                (Integer timeSigNotes) -> { bar.playable.timeSignatureNotes = (byte) timeSigNotes.intValue(); notifyDataSetChanged(); },
                                (Integer timeSigBase) -> {
                                    bar.playable.timeSignatureBase = (byte) timeSigBase.intValue();
                                    // Changing the denominator also re-derives the bar's
                                    // subdivisions through Utils.getUpdatedSubdivisionsIfRequired
                                    // with the new base, so both change in one step.
                                    bar.playable.subdivisions = (byte) Utils.getUpdatedSubdivisionsIfRequired(bar.playable.subdivisions, timeSigBase);
                                    notifyDataSetChanged();
                                });
                    });

                    bpmText.setOnClickListener((View view) -> {
                        showBpmDialog(bar, (Integer bpm) -> {
                            // The bpm is narrowed to short; the picker bounds come from Constants
                            // in showBpmDialog.
                            bar.playable.bpm = (short) bpm.intValue();
                            notifyDataSetChanged();
                        });
                    });

                    subDivImage.setOnClickListener((View view) -> {
                        showSubdivisionsDialog(bar.playable.subdivisions, bar.playable.timeSignatureBase, (Integer subDivs) -> {
                            Log.d(TAG, "setting subdivs for bar to " + subDivs);
                            bar.playable.subdivisions = (byte) subDivs.intValue();
                            notifyDataSetChanged();
                        });
                    });
                }
            }

            // The first row has no up arrow; with no bars this is the add row, whose arrow is
            // already hidden.
            if(position == 0) {
                iconUp.setVisibility(View.INVISIBLE);
            }

            // Only the last bar hides its down arrow, since the add row sits at bars.size(), not
            // bars.size() - 1.
            if(position == bars.size() - 1) {
                iconDown.setVisibility(View.INVISIBLE);
            }

            iconUp.setOnClickListener((View view) -> {
                songPart.moveUp(position);
                notifyDataSetChanged();
            });

            iconDown.setOnClickListener((View view) -> {
                songPart.moveDown(position);
                notifyDataSetChanged();
            });

            iconRemove.setOnClickListener((View view) -> {
                // When removeBar returns false, a message says the part cannot be emptied; the
                // list is redrawn either way.
                if(!songPart.removeBar(position)) {
                    Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_songpart_not_empty, Toast.LENGTH_SHORT).show();
                }
                notifyDataSetChanged();
            });

            return v;
        }
    }

    private void showTimeSignatureDialog(Repeatable<Bar> barRepeatable, Callback<Integer> signatureNotesCallback, Callback<Integer> signatureBaseCallback) {
        // Any picker already shown under this tag is removed in the same transaction that shows
        // the new one, so only one stays open; the other two pickers follow the same pattern.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ChooseTimeSignatureDialogFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }

        ChooseTimeSignatureDialogFragment dialog = ChooseTimeSignatureDialogFragment.newInstance(signatureNotesCallback, signatureBaseCallback,
                barRepeatable.playable.timeSignatureNotes, barRepeatable.playable.timeSignatureBase);
        dialog.show(ft, ChooseTimeSignatureDialogFragment.class.getCanonicalName());
    }

    private void showNumberPickerDialog(Callback<Integer> callback, int minValue, int maxValue, int currentValue) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ChooseNumberDialogFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }

        ChooseNumberDialogFragment dialog = ChooseNumberDialogFragment.newInstance(callback, minValue, maxValue, currentValue);
        dialog.show(ft, ChooseNumberDialogFragment.class.getCanonicalName());

    }

    private void showBpmDialog(Repeatable<Bar> barRepeatable, Callback<Integer> callback) {
        // The picker range comes from the bpm limits in Constants and starts at the bar's current
        // bpm.
        showNumberPickerDialog(callback, Constants.BPM_LOWER_LIMIT, Constants.BPM_UPPER_LIMIT, barRepeatable.playable.bpm);
    }

    private void showTimesDialog(Repeatable<Bar> barRepeatable, Callback<Integer> callback) {
        // The repeat count may be set from 1 to 999 and starts at the bar's current count.
        showNumberPickerDialog(callback, 1, 999, barRepeatable.times);
    }

    /**
     * The subdivision picker receives the bar's current subdivisions and time signature
     * denominator.
     */
    private void showSubdivisionsDialog(int subdivisions, int timeSigDenominator, Callback<Integer> callback) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(ChooseSubdivisionDialogFragment.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }

        ChooseSubdivisionDialogFragment dialog = ChooseSubdivisionDialogFragment.newInstance(subdivisions, timeSigDenominator, callback);
        dialog.show(ft, ChooseSubdivisionDialogFragment.class.getCanonicalName());
    }
}
