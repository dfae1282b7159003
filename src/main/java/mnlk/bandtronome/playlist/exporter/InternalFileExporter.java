/*
 * Saves the app's own copy of all songs and playlists to a private internal file, reusing the
 * parent's JSON building but writing compact JSON. It first deletes the older playlist-only file.
 */
package mnlk.bandtronome.playlist.exporter;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.playlist.PlaylistManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalFileExporter extends FileExporter {

    private static final String TAG = InternalFileExporter.class.getCanonicalName();

    public InternalFileExporter(PlaylistManager playlistManager) {
        super(playlistManager);
    }

    public void export() throws IOException, JSONException {
        // remove deprecated playlist file
        ContextSingletons.getInstance().deleteFile(PlaylistManager.FILENAME_PLAYLISTS);

        // save to new file
        FileOutputStream os = ContextSingletons.getInstance().openFileOutput(PlaylistManager.FILENAME_SONGS_AND_PLAYLISTS, Context.MODE_PRIVATE);
        super.export(os);
    }

    /**
     * Drops the parent's four-space indentation; the content parses the same, only without
     * whitespace between tokens.
     */
    @Override
    protected void write(FileOutputStream os, JSONObject o) throws IOException {
        // no pretty printing for internal storage
        os.write(o.toString().getBytes());
    }
}
