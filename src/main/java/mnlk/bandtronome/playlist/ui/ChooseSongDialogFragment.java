/*
 * Shows a dialog that lists a playlist's songs and reports the user's choice back through
 * SongsDialogListener. newInstance stores the listener, playlist and song list as plain fields
 * before the dialog is shown. onCreateView then binds that list to a single-text-row adapter, so
 * each row shows the song's toString. Tapping a row passes the playlist and the row position to
 * onSelect and then dismisses. The manage button calls onManage before dismissing, and the close
 * button only dismisses.
 */
package mnlk.bandtronome.playlist.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.BandtronomeDialogFragment;

/**
 * Dialog for selecting a Song of a Playlist
 */
public class ChooseSongDialogFragment extends BandtronomeDialogFragment {
    private static final String TAG = ChooseSongDialogFragment.class.getCanonicalName();

    public interface SongsDialogListener {
        void onSelect(Playlist playlist, int selected);
        void onManage();
    }

    private SongsDialogListener listener;
    private List<Song> items;
    public Playlist playlist;

    /**
     * Retaining the instance keeps these fields, which are not saved as arguments, across
     * configuration changes. Because it is not cancelable, only a row tap or one of the two
     * buttons closes the dialog.
     */
    public static ChooseSongDialogFragment newInstance(SongsDialogListener listener, Playlist playlist, List<Song> songs) {
        ChooseSongDialogFragment dialogFragment = new ChooseSongDialogFragment();
        dialogFragment.setListener(listener);
        dialogFragment.setCancelable(false);
        dialogFragment.setRetainInstance(true);
        dialogFragment.setItems(songs);
        dialogFragment.setPlaylist(playlist);
        return dialogFragment;
    }

    public void setItems(List<Song> items) {
        this.items = items;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setListener(SongsDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_choose_song, container, false);
        getDialog().setTitle(R.string.title_dialog_songs);
        // The song list is handed to the adapter as is, so a row position equals the index in
        // items: position 2 is items.get(2).
        ArrayAdapter songsAdapter = new ArrayAdapter<>(ContextSingletons.getInstance().activity(), android.R.layout.simple_list_item_1, items);
        ListView songListView = v.findViewById(R.id.listView_choose_song_list);
        songListView.setAdapter(songsAdapter);
        songListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            // The selected index is the row position, and it is only meaningful against the same
            // playlist's list passed to newInstance.
            listener.onSelect(playlist, position);
            dismissDialog();
        });

        Button buttonClose = v.findViewById(R.id.button_choose_song_close);
        buttonClose.setOnClickListener((View view) -> {
            dismissDialog();
        });

        Button buttonManage = v.findViewById(R.id.button_choose_song_manage);
        buttonManage.setOnClickListener((View view) -> {
            listener.onManage();
            dismissDialog();
        });

        return v;
    }

    private void dismissDialog() {
        dismiss();
    }
}
