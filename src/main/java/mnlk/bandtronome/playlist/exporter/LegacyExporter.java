/*
 * Writes songs and playlists to two separate private files in a line-based format. Each line is
 * one compact JSON object holding the item under its key plus a checksum of that item's JSON text.
 * Each save method deletes its file, then rewrites it from the manager's current list, so the two
 * files are independent and can be saved in either order.
 */
package mnlk.bandtronome.playlist.exporter;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * writes the legacy line-based storage format
 */
@Deprecated
public class LegacyExporter {

    private static final String TAG = LegacyExporter.class.getCanonicalName();

    private final PlaylistManager playlistManager;
    private final BandtronomeActivity activity;

    public LegacyExporter(PlaylistManager playlistManager, BandtronomeActivity activity) {
        this.playlistManager = playlistManager;
        this.activity = activity;
    }

    /**
     * this is deprecated
     * internal storage files are replaced by songsandplaylists instead
     */
    @Deprecated
    public void savePlaylists() throws JSONException, IOException {
        // The file is removed and recreated, so nothing from an earlier save survives; with no
        // playlists the result is an empty file.
        activity.deleteFile(PlaylistManager.FILENAME_PLAYLISTS);
        FileOutputStream os = activity.openFileOutput(PlaylistManager.FILENAME_PLAYLISTS, Context.MODE_PRIVATE);
        for (Playlist playlist : playlistManager.playlists) {
            JSONObject toWrite = new JSONObject();
            JSONObject p = playlist.toJson();
            toWrite.put(PlaylistManager.KEY_PLAYLIST, p);
            // The checksum is taken over p.toString(), the same compact text that is embedded in
            // the line, so a reader can compare the two.
            toWrite.put(PlaylistManager.KEY_CHECKSUM, Utils.checksum(p.toString()));
            os.write(toWrite.toString().getBytes());
            // There is one record per line; compact JSONObject output escapes newlines inside
            // strings, so each record stays on a single line.
            os.write("\n".getBytes());
        }
        Utils.tryClose(os);
    }

    /**
     * this is deprecated
     * internal storage files are replaced by songsandplaylists instead
     */
    @Deprecated
    public void saveSongs() throws JSONException, IOException {
        activity.deleteFile(PlaylistManager.FILENAME_SONGS);
        FileOutputStream os = activity.openFileOutput(PlaylistManager.FILENAME_SONGS, Context.MODE_PRIVATE);
        for (Song song : playlistManager.songs) {
            JSONObject toWrite = new JSONObject();
            JSONObject s = song.toJson();
            toWrite.put(PlaylistManager.KEY_SONG, s);
            toWrite.put(PlaylistManager.KEY_CHECKSUM, Utils.checksum(s.toString()));
            os.write(toWrite.toString().getBytes());
            os.write("\n".getBytes());
        }
        Utils.tryClose(os);
    }
}
