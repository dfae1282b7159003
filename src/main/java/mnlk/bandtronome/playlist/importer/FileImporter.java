/*
 * Reads a schema-version-2 JSON export of songs and playlists and merges it into the
 * PlaylistManager. importFromStream parses the whole stream and splits songs and playlists into
 * new ones and ones whose id the manager already holds. importParsed then either adds everything
 * directly or, when any id clashes, asks the user which existing items to overwrite. On both paths
 * every playlist is re-matched against the full song list, and both change notifications fire.
 * Subclasses override importParsed to merge without a dialog.
 */
package mnlk.bandtronome.playlist.importer;

import android.net.Uri;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileImporter {

    private static final String TAG = FileImporter.class.getCanonicalName();

    protected final PlaylistManager playlistManager;

    public FileImporter(PlaylistManager playlistManager) {
        this.playlistManager = playlistManager;
    }

    /**
     * A null stream from the resolver becomes an IOException, so callers handle it like any other
     * read failure.
     */
    public void importFile(Uri source) throws IOException, JSONException {
        FileInputStream is = (FileInputStream) ContextSingletons.getInstance().getContentResolver().openInputStream(source);
        if(is == null) {
            throw new IOException("Cannot open inputstream for " + source);
        }

        importFromStream(is);
    }

    protected void importFromStream(FileInputStream is) throws IOException, JSONException {
        // this supports schemaVersion 2
        // Read to the end: available() may count only what a pipe or network stream holds so far.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = is.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        is.close();

        // getJSONArray throws JSONException if either key is missing, so a file without both
        // arrays is rejected before anything is added; the schema version field is not read.
        JSONObject fileContents = new JSONObject(bytes.toString("UTF-8"));
        JSONArray jSongs = fileContents.getJSONArray(PlaylistManager.KEY_SONGS);
        JSONArray jPlaylists = fileContents.getJSONArray(PlaylistManager.KEY_PLAYLISTS);

        List<Song> songs = new ArrayList<>();
        List<Song> existingSongs = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
        List<Playlist> existingPlaylists = new ArrayList<>();


        // Items are classified by id only: an imported song whose id the manager already knows
        // goes to existingSongs even if its other fields differ.
        for(int i=0;i<jSongs.length();i++) {
            Song song = new Song().fromJson(jSongs.getJSONObject(i));
            if (songExists(song)) {
                existingSongs.add(song);
            } else {
                songs.add(song);
            }
        }

        for(int i=0;i<jPlaylists.length();i++) {
            Playlist playlist = new Playlist().fromJson(jPlaylists.getJSONObject(i));
            if (playlistExists(playlist)) {
                existingPlaylists.add(playlist);
            } else {
                playlists.add(playlist);
            }
        }

        importParsed(songs, existingSongs, playlists, existingPlaylists);
    }

    /**
     * On the duplicate path nothing is merged until the user confirms the dialog, so the manager
     * stays untouched if the dialog is cancelled.
     */
    protected void importParsed(List<Song> songs, List<Song> existingSongs, List<Playlist> playlists, List<Playlist> existingPlaylists) {
        if (existingSongs.isEmpty() && existingPlaylists.isEmpty()) {
            // no duplicates
            playlistManager.songs.addAll(songs);
            playlistManager.playlists.addAll(playlists);

            matchSongs();
            playlistManager.notifySongChanged();
            playlistManager.notifyPlaylistChanged();
            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_success, Toast.LENGTH_SHORT).show();
        } else {
            // duplicates found
            showImportFileDialog(songs, existingSongs, playlists, existingPlaylists);
        }
    }

    /**
     * Re-matches every playlist, not only imported ones, so song references resolve against the
     * songs as they stand after the merge.
     */
    protected void matchSongs() {
        for (Playlist playlist : playlistManager.playlists) {
            playlist.matchSongs(playlistManager.songs);
        }
    }

    private boolean playlistExists(Playlist playlist) {
        return getExistingPlaylist(playlist) != null;
    }

    private Playlist getExistingPlaylist(Playlist playlist) {
        return playlistManager.getPlaylistById(playlist.id);
    }

    private boolean songExists(Song song) {
        return getExistingSong(song) != null;
    }

    private Song getExistingSong(Song song) {
        return playlistManager.getSongById(song.id);
    }

    /**
     * Builds one checklist with the clashing songs first and the clashing playlists after them.
     * For 2 existing songs and 1 existing playlist, items has length 3, with the songs at indexes
     * 0 and 1 and the playlist at index 2, which is why the playlist loops offset by
     * existingSongs.size().
     */
    private void showImportFileDialog(List<Song> songs, List<Song> existingSongs, List<Playlist> playlists, List<Playlist> existingPlaylists) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContextSingletons.getInstance().activity());
        TextView titleText = new TextView(ContextSingletons.getInstance().activity());
        titleText.setText(ContextSingletons.getInstance().getString(R.string.playlist_import_overwrite_info));
        titleText.setPadding(30, 5, 30, 5);
        builder.setCustomTitle(titleText);
        String[] items = new String[existingSongs.size()+existingPlaylists.size()];

        for(int i=0;i<existingSongs.size();i++) {
            items[i] = existingSongs.get(i).name;
        }

        for(int i=0;i< existingPlaylists.size();i++) {
            items[i+existingSongs.size()] = existingPlaylists.get(i).name;
        }

        // Every clash starts checked, so confirming without changes overwrites all of them.
        boolean[] checkedItems = new boolean[items.length];
        for (int i = 0; i < checkedItems.length; i++) {
            checkedItems[i] = true;
        }
        // The listener writes into the same checkedItems array that the OK handler reads, so that
        // array holds the user's final choices.
        builder.setMultiChoiceItems(items, checkedItems,
                (dialog, which, isChecked) -> checkedItems[which] = isChecked);

        // New songs and playlists are added regardless of the checklist; the checklist only
        // decides whether each existing item is replaced.
        builder.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), (dialog, which) -> {
            dialog.cancel();
            playlistManager.songs.addAll(songs);
            for(int i=0;i<existingSongs.size();i++) {
                Song existingSong = existingSongs.get(i);
                if (!checkedItems[i]) {
                    Log.d(TAG, "skip overwrite for " + existingSong.name);
                    continue;
                } else {
                    Log.d(TAG, "overwrite " + existingSong.name);
                    // The manager's current song with the same id is removed and the imported one
                    // is appended, so an overwritten song moves to the end of the list.
                    playlistManager.songs.remove(getExistingSong(existingSong));
                    playlistManager.songs.add(existingSong);
                }
            }

            playlistManager.playlists.addAll(playlists);
            for(int i=0;i<existingPlaylists.size();i++) {
                Playlist existingPlaylist = existingPlaylists.get(i);
                if (!checkedItems[i+existingSongs.size()]) {
                    Log.d(TAG, "skip overwrite for " + existingPlaylist.name);
                    continue;
                } else {
                    Log.d(TAG, "overwrite " + existingPlaylist.name);
                    playlistManager.playlists.remove(getExistingPlaylist(existingPlaylist));
                    playlistManager.playlists.add(existingPlaylist);
                }
            }

            // Songs are merged before this call, so playlists, including overwritten ones, link to
            // the imported song objects.
            matchSongs();
            playlistManager.notifySongChanged();
            playlistManager.notifyPlaylistChanged();
            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_success, Toast.LENGTH_SHORT).show();
        });
        // Cancel discards the whole import, including songs and playlists that had no clash.
        builder.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel), (dialog, which) ->
            dialog.cancel());
        ContextSingletons.getInstance().activity().showDialog(builder.create());
    }
}
