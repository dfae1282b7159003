/*
 * Reads the line-based song and playlist files and appends each item to the PlaylistManager. Each
 * line must be a JSON object holding the item under its key; the checksum stored alongside it is
 * not read. loadPlaylists matches each playlist against the songs already loaded, so loadSongs
 * must run first for playlists to find their songs.
 */
package mnlk.bandtronome.playlist.importer;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyImporter {

    private static final String TAG = LegacyImporter.class.getCanonicalName();

    private final PlaylistManager playlistManager;

    public LegacyImporter(PlaylistManager playlistManager) {
        this.playlistManager = playlistManager;
    }

    public void loadSongs() throws IOException, JSONException {
        FileInputStream fis = ContextSingletons.getInstance().openFileInput(PlaylistManager.FILENAME_SONGS);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
        try {
            String songLine;
            // Any line that is not valid JSON, including a blank one, throws JSONException and
            // stops the load, but songs added from earlier lines stay in the manager.
            while((songLine = bufferedReader.readLine()) != null) {
                Log.d(TAG, songLine);
                JSONObject song = new JSONObject(songLine);
                playlistManager.songs.add(new Song().fromJson(song.getJSONObject(PlaylistManager.KEY_SONG)));
            }
        } finally {
            Utils.tryClose(bufferedReader);
        }
    }

    public void loadPlaylists() throws IOException, JSONException {
        FileInputStream fis = ContextSingletons.getInstance().openFileInput(PlaylistManager.FILENAME_PLAYLISTS);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));
        try {
            String playlistLine;
            while((playlistLine = bufferedReader.readLine()) != null) {
                Log.d(TAG, playlistLine);
                JSONObject playlist = new JSONObject(playlistLine);
                // matchSongs returns the playlist itself, which lets the call be chained straight
                // into add.
                playlistManager.playlists.add(new Playlist().fromJson(playlist.getJSONObject(PlaylistManager.KEY_PLAYLIST)).matchSongs(playlistManager.songs));
            }
        } finally {
            Utils.tryClose(bufferedReader);
        }
    }
}
