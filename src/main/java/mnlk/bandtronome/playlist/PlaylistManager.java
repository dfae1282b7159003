/*
 * Keeps the app's songs and playlists in memory, loads them on construction and saves them on
 * request through importer and exporter classes. Playlists refer to Song instances from the songs
 * list, so each import that replaces a song ends with matchSongs on all playlists, and changes are
 * reported to registered listeners. Imports first compare checksums to skip identical data, then
 * show a confirmation dialog and apply the change only when the user accepts.
 */
package mnlk.bandtronome.playlist;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.exporter.InternalFileExporter;
import mnlk.bandtronome.playlist.importer.InternalFileImporter;
import mnlk.bandtronome.playlist.importer.LegacyImporter;
import mnlk.bandtronome.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a collection of {@link Song} and {@link Playlist}.
 * Import/export reads and writes data in json format.
 * <p>
 * Song ids are saved in playlists.
 * This manager keeps a central repository of songs, so it can match playlists to songs.
 */
public class PlaylistManager {

    public static final String KEY_CHECKSUM = "checksum";
    public static final String KEY_SCHEMA_VERSION = "schemaVersion";
    public static final String KEY_PLAYLISTS = "playlists";
    public static final String KEY_SONGS = "songs";
    @Deprecated
    public static final String FILENAME_PLAYLISTS = "playlists";
    @Deprecated
    public static final String FILENAME_SONGS = "songs";
    public static final String FILENAME_SONGS_AND_PLAYLISTS = "songsandplaylists";
    @Deprecated
    public static final String KEY_SONG = "song";
    @Deprecated
    public static final String KEY_PLAYLIST = "playlist";
    public static final int SCHEMA_VERSION = 2;
    private static final String TAG = PlaylistManager.class.getName();
    /**
     * Playlists hold references into songs, not copies; a song replaced here must be re-matched
     * into every playlist or they keep the old instance.
     */
    public List<Playlist> playlists = new ArrayList<>();
    public List<Song> songs = new ArrayList<>();
    /**
     * Listeners are called synchronously in registration order and receive the manager's own lists
     * rather than copies.
     */
    public List<PlaylistManagerChangeListener> listeners = new ArrayList<>();

    public void registerListener(PlaylistManagerChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Constructor. Load playlists.
     */
    public PlaylistManager() {
        // Field initializers have already run, so the lists exist when load fills them; listeners
        // is still empty, so nothing registered later hears about this load.
        load();
    }

    public Playlist createPlaylist(String name) {
        Playlist playlist = new Playlist(name);
        playlists.add(playlist);
        notifyPlaylistChanged();
        return playlist;
    }

    public void addSong(String songName, String partName) {
        songs.add(new Song(songName, partName));
        notifySongChanged();
    }

    public void removeSong(int position) {
        // Removes the song from the manager first, then from every playlist holding that instance,
        // and notifies only song listeners.
        Song song = songs.remove(position);
        for (Playlist playlist : playlists) {
            // List.removeAll matches by equals, which Song does not override, so every copy of
            // this same instance is dropped from playlists.
            playlist.songs.removeAll(Collections.singleton(song));
        }
        notifySongChanged();
    }

    @SuppressWarnings("WeakerAccess")
    public void notifySongChanged() {
        for (PlaylistManagerChangeListener listener : listeners) {
            listener.onSongsChanged(songs);
        }
    }

    public void removePlaylist(int position) {
        playlists.remove(position);
        notifyPlaylistChanged();
    }

    public void notifyPlaylistChanged() {
        for (PlaylistManagerChangeListener listener : listeners) {
            listener.onPlaylistsChanged(playlists);
        }
    }

    public Playlist getPlaylistById(String id) {
        // Linear scan returning the first playlist with this id, or null; id must be non-null
        // because equals is called on it.
        for (Playlist playlist : playlists) {
            if (id.equals(playlist.id)) {
                return playlist;
            }
        }
        return null;
    }

    public Song getSongById(String id) {
        for (Song song : songs) {
            if (id.equals(song.id)) {
                return song;
            }
        }
        return null;
    }

    public boolean isPlaylistPresent(String id, String checksum) {
        try {
            Playlist playlist = getPlaylistById(id);
            // checksum is compared with the checksum of the stored playlist's toJsonWithChecksum
            // text, so a match means the same id, name and song contents; a missing playlist or a
            // JSON error gives false.
            return playlist != null && checksum.equals(Utils.checksum(playlist.toJsonWithChecksum().toString()));
        } catch (JSONException e) {
            return false;
        }
    }

    /*
     * Create a playlist with a list of unique songs.
     */
    public Playlist createPlaylist(JSONObject jsonPlaylist, JSONArray jsonSongs) {
        // Parses every song in jsonSongs, builds the playlist from its id list and swaps in those
        // songs; ids absent from jsonSongs stay as placeholders. The result is not added to
        // playlists, and any JSON error is logged and rethrown as IllegalArgumentException with no
        // message.
        try {
            List<Song> songs = new ArrayList<>();
            for (int i = 0; i < jsonSongs.length(); i++) {
                songs.add(new Song().fromJson(jsonSongs.getJSONObject(i)));
            }
            return new Playlist().fromJson(jsonPlaylist).matchSongs(songs);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            throw new IllegalArgumentException();
        }
    }

    public void importSong(Song song) {

        // A stored song with the same id and an equal JSON checksum counts as already imported,
        // giving only a toast; a checksum failure ends the import silently.
        Song existingSong = getSongById(song.id);

        if (existingSong != null) {
            try {
                String checksumSong1 = Utils.checksum(existingSong.toJson().toString());
                String checksumSong2 = Utils.checksum(song.toJson().toString());
                if (checksumSong1.equals(checksumSong2)) {
                    // Song already exists.
                    Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_playlist_already_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException ignored) {
                return;
            }
        }

        try {
            // The dialog receives a copy made by a JSON round trip with the same id, so later
            // edits to the caller's song do not reach the stored one.
            showImportSongDialog(new Song().fromJson(song.toJson()), existingSong);
        } catch (JSONException ignored) {
        }
    }

    @SuppressWarnings("UnnecessaryLambda")
    private void showImportSongDialog(final Song song, final Song existingSong) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContextSingletons.getInstance().activity());
        builder.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_import_song, song.name));
        if (existingSong != null) {
            builder.setMessage(ContextSingletons.getInstance().getString(R.string.playlist_import_playlist_overwrite_songs, existingSong.name));
        }
        builder.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), (dialogInterface, i) -> {
            dialogInterface.cancel();
            if (existingSong != null) {
                for (int j = 0; j < songs.size(); j++) {
                    if (songs.get(j).id.equals(song.id)) {
                        songs.set(j, song);
                        break;
                    }
                }
            }
            else {
                songs.add(song);
            }
            // Playlists holding the replaced song take the imported one.
            for (Playlist playlist : playlists) {
                playlist.matchSongs(songs);
            }
            notifySongChanged();

            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_playlist_success, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel), (dialogInterface, i) -> dialogInterface.cancel());

        ContextSingletons.getInstance().activity().showDialog(builder.create());
    }

    public void importPlaylist(Playlist playlist) {

        // Same duplicate check as importSong, but comparing toJsonWithChecksum output so song
        // contents count as well as the id list.
        Playlist existingPlaylist = getPlaylistById(playlist.id);

        if (existingPlaylist != null) {
            try {
                String checksumPlaylist1 = Utils.checksum(existingPlaylist.toJsonWithChecksum().toString());
                String checksumPlaylist2 = Utils.checksum(playlist.toJsonWithChecksum().toString());
                if (checksumPlaylist1.equals(checksumPlaylist2)) {
                    // Playlist already exists.
                    Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_playlist_already_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (JSONException ignored) {
                return;
            }
        }

        // Local songs sharing an id with the incoming ones are collected only to name them in the
        // overwrite warning.
        List<Song> existingSongs = new ArrayList<>();

        for (Song s : playlist.songs) {
            Song existingSong = getSongById(s.id);
            if (existingSong != null) {
                existingSongs.add(existingSong);
            }
        }

        try {
            // Playlist and songs are copied by JSON round trip; the new playlist starts with id
            // placeholders and matchSongs links them to the copied songs, so no imported object is
            // shared with the caller.
            Playlist newPlaylist = new Playlist().fromJson(playlist.toJson());
            List<Song> songs = new ArrayList<>();
            for (Song s : playlist.songs) {
                songs.add(new Song().fromJson(s.toJson()));
            }
            newPlaylist.matchSongs(songs);

            showImportPlaylistDialog(newPlaylist, existingPlaylist, existingSongs);

        } catch (JSONException e) {
            // On a parse error no dialog is shown and nothing changes.
            Log.d(TAG, "cannot parse json", e);
        }
    }

    @SuppressWarnings("UnnecessaryLambda")
    private void showImportPlaylistDialog(final Playlist playlist, final Playlist existingPlaylist, final List<Song> existingSongs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContextSingletons.getInstance().activity());
        builder.setTitle(ContextSingletons.getInstance().getString(R.string.playlist_import_playlist, playlist.name));
        // Both message parts may be empty; they are always joined by a blank line, so with neither
        // present the message is just two line breaks.
        String overwritePlaylistMessage = existingPlaylist != null ? ContextSingletons.getInstance().getString(R.string.playlist_import_playlist_overwrite_playlist, existingPlaylist.name) : "";
        String overwriteSongsMessage = "";
        if (!existingSongs.isEmpty()) {
            StringBuilder songNames = new StringBuilder();
            // Names are joined by line breaks with none after the last, e.g. three songs give
            // three lines.
            for (int j = 0; j < existingSongs.size(); j++) {
                songNames.append(existingSongs.get(j).name);
                if (j != existingSongs.size() - 1) {
                    songNames.append("\n");
                }
            }

            overwriteSongsMessage = ContextSingletons.getInstance().getString(R.string.playlist_import_playlist_overwrite_songs, songNames.toString());
        }
        builder.setMessage(overwritePlaylistMessage + "\n\n" + overwriteSongsMessage);
        builder.setPositiveButton(ContextSingletons.getInstance().getString(R.string.misc_ok), (dialogInterface, i) -> {
            dialogInterface.cancel();
            // An existing playlist is replaced at its index so its position is kept; a new one is
            // appended.
            if (existingPlaylist != null) {
                for (int j = 0; j < playlists.size(); j++) {
                    if (playlists.get(j).id.equals(playlist.id)) {
                        playlists.set(j, playlist);
                        break;
                    }
                }
            }
            else {
                playlists.add(playlist);
            }

            // Each imported song overwrites the stored song with its id in place, or is appended;
            // getSongById is the presence test and the index loop does the replacement.
            for (Song song : playlist.songs) {
                if (getSongById(song.id) != null) {
                    for (int j = 0; j < songs.size(); j++) {
                        if (songs.get(j).id.equals(song.id)) {
                            songs.set(j, song);
                            break;
                        }
                    }
                }
                else {
                    songs.add(song);
                }
            }
            // Other playlists holding a replaced song take the imported one.
            for (Playlist p : playlists) {
                p.matchSongs(songs);
            }
            notifyPlaylistChanged();
            notifySongChanged();

            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_import_playlist_success, Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton(ContextSingletons.getInstance().getString(R.string.misc_cancel), (dialogInterface, i) -> dialogInterface.cancel());

        ContextSingletons.getInstance().activity().showDialog(builder.create());
    }

    public void load() {
        try {
            // The combined internal file is tried first; only its absence, signalled by
            // FileNotFoundException, falls back to the legacy importer.
            new InternalFileImporter(this).importInternal();
        } catch (FileNotFoundException e) {
            // No internal file yet; fall back to the legacy files.
            try {
                LegacyImporter importer = new LegacyImporter(this);
                // Songs load before playlists; if a legacy file is missing, the remaining steps
                // are skipped with no message, while other read or parse errors show the
                // load-error toast.
                importer.loadSongs();
                importer.loadPlaylists();
            } catch (FileNotFoundException ignored) {
            }
            catch (IOException | JSONException e1) {
                Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_error_load, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException | JSONException e) {
            // Read or parse errors in the internal file show the same toast and do not try the
            // legacy files.
            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_error_load, Toast.LENGTH_SHORT).show();
        }
    }

    public void save() {
        try {
            new InternalFileExporter(this).export();
        } catch (JSONException | IOException e) {
            // Failures are reported only by a toast; the caller is not told.
            Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_error_save, Toast.LENGTH_SHORT).show();
        }
    }

    public void importFromFile() {
        // Below API 19 (KitKat) the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ContextSingletons.getInstance().activity().performFileSearch();
        }
    }

    public void exportToFile() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Asks the activity to create a JSON document with a suggested name; like import, it
            // does nothing below API 19.
            ContextSingletons.getInstance().activity().createFile("application/json", "bandtronome_playlists.json");
        }
    }


    /**
     * Implementers receive the manager's live lists, so they see later changes without another
     * call and must not treat them as a snapshot.
     */
    public interface PlaylistManagerChangeListener {
        void onPlaylistsChanged(List<Playlist> list);

        void onSongsChanged(List<Song> list);
    }
}
