/*
 * Models a song as an ordered list of usages, each a repeat count over a SongPart, where several
 * usages may share one SongPart instance. toJson writes each distinct part once under
 * songPartDefinitions and lists the usages by part id and times; fromJson rebuilds the sharing
 * from those ids and also reads an older format that embeds a full part in every usage.
 */
package mnlk.bandtronome.playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of a Song.
 * A song is made of {@link SongPart}.
 */
public class Song implements Playable {

    /**
     * Shared SongPart instances mean editing a part's bars changes every usage of it.
     */
    public final List<Repeatable<SongPart>> songParts = new ArrayList<>();
    public String name;
    public String id = UUID.randomUUID().toString();

    /**
     * Starts with one usage, times 1, of a new part with the given name, which itself holds one
     * default bar.
     */
    public Song(String name, String partName) {
        this();
        this.name = name;
        addPart(partName);
    }

    public Song() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public Repeatable<SongPart> addPart(String name) {
        SongPart p = new SongPart();
        p.setName(name);
        return addPart(p);
    }

    public Repeatable<SongPart> addPart(SongPart songPart) {
        Repeatable<SongPart> repeatableSongPart = new Repeatable<>(songPart, 1);
        songParts.add(repeatableSongPart);
        return repeatableSongPart;
    }

    @Override
    public long getSize() {
        long size = 0;
        for (Repeatable<SongPart> repeatable : songParts) {
            size += repeatable.getSize();
        }
        return size;
    }

    @Override
    public List<Bar> getBars() {
        List<Bar> bars = new ArrayList<>();
        // Bars come out in usage order with repeats expanded, e.g. verse twice then chorus gives
        // the verse bars twice, then the chorus bars.
        for (Playable part : songParts) {
            bars.addAll(part.getBars());
        }
        return bars;
    }

    /**
     * position must be at least 1, and for moveDown below the last index, or get throws
     * IndexOutOfBoundsException.
     */
    public void moveUp(int position) {
        swapSongPart(position, position-1);

    }

    public void moveDown(int position) {
        swapSongPart(position, position+1);
    }

    private void swapSongPart(int position, int newPosition) {
        Repeatable<SongPart> songPart = songParts.get(position);
        songParts.set(position, songParts.get(newPosition));
        songParts.set(newPosition, songPart);
    }

    public boolean removeSongPart(int position) {
        // Keeps at least one usage: with a single entry nothing is removed and false is returned.
        if (songParts.size() > 1) {
            songParts.remove(position);
            return true;
        }
        return false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonSong = new JSONObject();
        jsonSong.put("name", name);
        jsonSong.put("id", id);

        JSONArray jsonSongParts = new JSONArray();

        // SongPart does not override equals or hashCode, so the set holds each distinct instance
        // once; definition order follows set iteration, not usage order.
        Set<SongPart> songPartSet = new HashSet<>();
        for (Repeatable<SongPart> songPart : songParts) {
            songPartSet.add(songPart.playable);
        }
        for (SongPart songPart : songPartSet) {
            jsonSongParts.put(songPart.toJson());
        }

        jsonSong.put("songPartDefinitions", jsonSongParts);

        JSONArray jsonSongStructure = new JSONArray();
        // Usages keep their order and refer to definitions only by part id.
        for (Repeatable<SongPart> songPart : songParts) {
            JSONObject jsonSongPart = new JSONObject();
            jsonSongPart.put("times", songPart.times);
            jsonSongPart.put("id", songPart.playable.id);
            jsonSongStructure.put(jsonSongPart);
        }

        jsonSong.put("songPartUsages", jsonSongStructure);

        return jsonSong;
    }

    @Override
    public Song fromJson(JSONObject object) throws JSONException {
        name = object.getString("name");
        id = object.getString("id");
        // Existing usages are dropped so the song holds exactly what the JSON describes.
        songParts.clear();

        // Each usage embeds a full part; a part id seen before reuses that earlier SongPart with
        // this usage's own times, so the usages share one SongPart.
        if (object.has("songParts")) { // Compatibility mode for the older format.
            JSONArray jsonSongParts = object.getJSONArray("songParts");
            for (int i = 0; i < jsonSongParts.length(); i++) {
                Repeatable<SongPart> songPart = new Repeatable<SongPart>().fromJson(jsonSongParts.getJSONObject(i));
                for (Repeatable<SongPart> part : songParts) {
                    if (part.playable.id.equals(songPart.playable.id)) {
                        // E.g. usages verse×2, chorus×1, verse×1 give three entries where the
                        // first and third share the verse part read first.
                        songPart = new Repeatable<>(part.playable, songPart.times);
                        break;
                    }
                }
                songParts.add(songPart);
            }
        }
        else {
            JSONArray jsonSongPartDefinitions = object.getJSONArray("songPartDefinitions");
            // Definitions are keyed by part id; if two share an id the later one wins.
            Map<String, SongPart> definitions = new HashMap<>();
            for (int i = 0; i < jsonSongPartDefinitions.length(); i++) {
                SongPart part = new SongPart().fromJson(jsonSongPartDefinitions.getJSONObject(i));
                definitions.put(part.id, part);
            }

            JSONArray jsonSongPartUsages = object.getJSONArray("songPartUsages");
            for (int i = 0; i < jsonSongPartUsages.length(); i++) {
                JSONObject jsonUsage = jsonSongPartUsages.getJSONObject(i);
                SongPart part = definitions.get(jsonUsage.getString("id"));
                // Usages naming the same id get the same SongPart object, restoring the sharing
                // toJson wrote out.
                songParts.add(new Repeatable<>(part, jsonUsage.getInt("times")));
            }
        }

        return this;
    }

    public String toString() {
        return name;
    }
}
