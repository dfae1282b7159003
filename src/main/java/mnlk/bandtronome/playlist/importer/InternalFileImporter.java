/*
 * Loads the app's private songs-and-playlists file into the manager using the parent's parsing,
 * but merges without any dialog, toast or change notification.
 */
package mnlk.bandtronome.playlist.importer;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;

import org.json.JSONException;

public class InternalFileImporter extends FileImporter {

    public InternalFileImporter(PlaylistManager playlistManager) {
        super(playlistManager);
    }

    public void importInternal() throws IOException, JSONException {
        FileInputStream is = ContextSingletons.getInstance().openFileInput(PlaylistManager.FILENAME_SONGS_AND_PLAYLISTS);
        super.importFromStream(is);
    }

    /**
     * Existing items are appended next to the ones already held instead of replacing them, so an
     * id present in both ends up in the list twice; all playlists are then re-matched.
     */
    @Override
    protected void importParsed(List<Song> songs, List<Song> existingSongs, List<Playlist> playlists, List<Playlist> existingPlaylists) {
        playlistManager.songs.addAll(songs);
        playlistManager.songs.addAll(existingSongs);
        playlistManager.playlists.addAll(playlists);
        playlistManager.playlists.addAll(existingPlaylists);
        matchSongs();
    }
}
