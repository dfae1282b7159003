/*
 * Serializes every song and playlist held by the PlaylistManager into one JSON object with a
 * schema version, and writes it to a document opened through the content resolver. exportFile
 * opens the target, export builds the object and closes the stream, and write turns the object
 * into bytes. Subclasses reuse export with their own stream and override write to change the
 * formatting. The success toast appears only when export returns without throwing.
 */
package mnlk.bandtronome.playlist.exporter;

import android.net.Uri;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileExporter {

    private static final String TAG = FileExporter.class.getCanonicalName();

    protected final PlaylistManager playlistManager;

    public FileExporter(PlaylistManager playlistManager) {
        this.playlistManager = playlistManager;
    }

    /**
     * If the resolver yields no stream, or building or writing the JSON fails, the exception
     * reaches the caller before any toast is shown.
     */
    public void exportFile(Uri target) throws IOException, JSONException {
        FileOutputStream os = (FileOutputStream) ContextSingletons.getInstance().getContentResolver().openOutputStream(target);
        if(os == null) {
            throw new IOException("Cannot open outputstream for " + target);
        }
        export(os);
        Toast.makeText(ContextSingletons.getInstance(), R.string.playlist_export_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both arrays are always written, even when empty. The stream is passed to Utils.tryClose
     * after writing, or when writing fails, so callers must not reuse it.
     */
    protected void export(FileOutputStream os) throws JSONException, IOException {
        try {
            JSONArray songsArray = new JSONArray();
            for (Song song : playlistManager.songs) {
                songsArray.put(song.toJson());
            }

            JSONArray playlistsArray = new JSONArray();
            for (Playlist playlist : playlistManager.playlists) {
                playlistsArray.put(playlist.toJson());
            }

            JSONObject toWrite = new JSONObject();
            toWrite.put(PlaylistManager.KEY_SONGS, songsArray);
            toWrite.put(PlaylistManager.KEY_PLAYLISTS, playlistsArray);
            toWrite.put(PlaylistManager.KEY_SCHEMA_VERSION, PlaylistManager.SCHEMA_VERSION);
            write(os, toWrite);
        } finally {
            Utils.tryClose(os);
        }
    }

    /**
     * Indents nested values by four spaces so the exported file is readable; getBytes uses the
     * platform default charset.
     */
    protected void write(FileOutputStream os, JSONObject o) throws IOException, JSONException {
        os.write(o.toString(4).getBytes());
    }
}
