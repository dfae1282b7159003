/*
 * Holds an ordered list of songs under a name and a random id. Its JSON keeps only song ids, so
 * fromJson yields id-only placeholder songs that matchSongs then swaps for full Song objects from
 * a supplied list. toJsonWithChecksum adds a checksum per song, so two outputs match only when the
 * songs' contents match too.
 */
package mnlk.bandtronome.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mnlk.bandtronome.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Playlist implements Playable {

    public List<Song> songs = new ArrayList<>();
    public String id =UUID.randomUUID().toString();
    public String name;

    public Playlist(String name) {
        this();
        this.name = name;
    }

    public Playlist() {

    }

    @Override
    public long getSize() {
        long size = 0;
        for (Song song : songs) {
            size += song.getSize();
        }
        return size;
    }

    /**
     * position must be at least 1, since at 0 swapSong calls get(-1) and throws
     * IndexOutOfBoundsException; moveDown likewise needs a position below the last index.
     */
    public void moveUp(int position) {
        swapSong(position, position-1);
    }

    public void moveDown(int position) {
        swapSong(position, position+1);
    }

    private void swapSong(int position, int newPosition) {
        Song movedSong = songs.get(position);
        songs.set(position, songs.get(newPosition));
        songs.set(newPosition, movedSong);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonPlaylist = new JSONObject();
        jsonPlaylist.put("name", name);
        jsonPlaylist.put("id", id);

        JSONArray jsonSongIds = new JSONArray();
        for (Song song : songs) {
            jsonSongIds.put(song.id);
        }
        jsonPlaylist.put("songs", jsonSongIds);
        return jsonPlaylist;
    }

    public JSONObject toJsonWithChecksum() throws JSONException {
        JSONObject jsonPlaylist = new JSONObject();
        jsonPlaylist.put("name", name);
        jsonPlaylist.put("id", id);

        JSONArray jsonSongs = new JSONArray();
        for (Song song : songs) {
            JSONObject jsonSong = new JSONObject();
            // Each entry is a one-key object from song id to the checksum of that song's full
            // JSON, so editing any song changes this output.
            jsonSong.put(song.id, Utils.checksum(song.toJson().toString()));
            jsonSongs.put(jsonSong);
        }
        jsonPlaylist.put("songs", jsonSongs);
        return jsonPlaylist;
    }

    @Override
    public Playlist fromJson(JSONObject object) throws JSONException {
        name = object.getString("name");
        id = object.getString("id");
        songs.clear();

        JSONArray jsonSongs = object.getJSONArray("songs");
        for (int i = 0; i < jsonSongs.length(); i++) {
            String songId;
            // Elements may be plain id strings from toJson or one-key objects from
            // toJsonWithChecksum; for an object the key is the id and the checksum is ignored.
            JSONObject jsonSong = jsonSongs.optJSONObject(i);
            if (jsonSong != null) {
                songId = jsonSong.keys().next();
            }
            else {
                songId = jsonSongs.getString(i);
            }
            // The placeholder has only the id; its name is null and it has no parts until
            // matchSongs replaces it.
            Song song = new Song();
            song.id = songId;
            songs.add(song);
        }
        return this;
    }

    /**
     * Replaces each entry by the first song in songList with the same id; unmatched entries stay
     * as they were. With entries a and b and a list holding only b, the result is a followed by
     * the list's b.
     */
    public Playlist matchSongs(List<Song> songList) {
        for (int i = 0; i < songs.size(); i++) {
            String id = songs.get(i).id;
            for (Song song : songList) {
                if (id.equals(song.id)) {
                    songs.set(i, song);
                    break;
                }
            }
        }
        return this;
    }

    @Override
    public List<Bar> getBars() {
        return null;
    }
}
