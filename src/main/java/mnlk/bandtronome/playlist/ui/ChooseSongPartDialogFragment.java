/*
 * Shows a dialog that lists the parts of a song and reports the chosen part's index in the
 * original list through SongPartsDialogListener. onCreateView wraps each SongPart with its index
 * in SongpartWithId and skips any part equal to one already added, so a visible position can
 * differ from the original index. IdArrayAdapter exposes the stored index as the item id, and the
 * click handler passes that id, not the position, to onSelect. The new button dismisses and then
 * calls onNew, while close only dismisses.
 */
package mnlk.bandtronome.playlist.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.util.BandtronomeDialogFragment;

/**
 * Dialog for selecting a Songpart of an already selected Song
 */
public class ChooseSongPartDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = ChooseSongPartDialogFragment.class.getCanonicalName();

    // ArrayAdapter doesn't take custom IDs in getItemId for some reason, so need to provide that explicitly
    private class SongpartWithId {
        /**
         * Index of the part in the original items list; it is kept as is even when earlier
         * duplicates were dropped.
         */
        int id;
        SongPart songPart;
        SongpartWithId(int id, SongPart songPart) { this.id = id; this.songPart = songPart; }

        @Override
        public String toString() {
            return songPart.name;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode look only at songPart and ignore id, so the contains check in
            // onCreateView treats two equal parts at different indexes as the same entry.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SongpartWithId that = (SongpartWithId) o;
            return songPart != null ? songPart.equals(that.songPart) : that.songPart == null;
        }

        @Override
        public int hashCode() {
            return songPart != null ? songPart.hashCode() : 0;
        }
    }

    private class IdArrayAdapter<T> extends ArrayAdapter<T>  {
        IdArrayAdapter(Context context, int resource, List<T> objects) {
            super(context, resource, objects);
        }

        @Override
        public long getItemId(int position) {
            // The cast relies on every item being a SongpartWithId, which holds because the one
            // place this adapter is built passes listItems.
            return ((SongpartWithId)getItem(position)).id;
        }

    }

    public interface SongPartsDialogListener {
        void onSelect(Song song, int selected);
        void onNew(Song song);
    }

    private SongPartsDialogListener listener;
    private List<SongPart> items;
    public Song song;

    public static ChooseSongPartDialogFragment newInstance(SongPartsDialogListener listener, Song s, List<SongPart> songParts) {
        ChooseSongPartDialogFragment dialogFragment = new ChooseSongPartDialogFragment();
        dialogFragment.setListener(listener);
        dialogFragment.setCancelable(false);
        dialogFragment.setRetainInstance(true);
        dialogFragment.setItems(songParts);
        dialogFragment.setSong(s);
        return dialogFragment;
    }

    public void setItems(List<SongPart> items) {
        this.items = items;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setListener(SongPartsDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_choose_songpart, container, false);
        getDialog().setTitle(R.string.title_dialog_songparts);

        List<SongpartWithId> listItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            SongpartWithId songpartWithId = new SongpartWithId(i, items.get(i));
            // For items [A, B, A2] where A2 equals A, the list becomes (0,A),(1,B); index 2 never
            // appears, and the first equal part keeps its index.
            if(!listItems.contains(songpartWithId)) listItems.add(songpartWithId);
        }

        IdArrayAdapter songPartsAdapter = new IdArrayAdapter<>(ContextSingletons.getInstance().activity(), android.R.layout.simple_list_item_1, listItems);
        ListView songPartListView = v.findViewById(R.id.listView_choose_songpart_list);
        songPartListView.setAdapter(songPartsAdapter);
        songPartListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // The id, not the position, is the original index: for items [A, A2, C] with A2 equal
            // to A, C sits at position 1 but has id 2, which is what the listener receives.
            listener.onSelect(song, (int)id);
            dismissDialog();
        });

        Button buttonClose = v.findViewById(R.id.button_choose_songpart_close);
        buttonClose.setOnClickListener((View view) -> {
            dismissDialog();
        });

        Button buttonNew = v.findViewById(R.id.button_choose_songpart_new);
        buttonNew.setOnClickListener((View view) -> {
            // The dialog is dismissed before onNew runs, the reverse of the row tap, which
            // notifies before dismissing.
            dismissDialog();
            listener.onNew(song);
        });

        return v;
    }

    private void dismissDialog() {
        dismiss();
    }
}
