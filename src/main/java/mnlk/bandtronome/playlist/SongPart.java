/*
 * Models a named section of a song as an ordered list of bars, each with a repeat count. A new
 * part starts with one default bar, removeBar never drops the last one, and the JSON keeps the
 * bars inline in order.
 */
package mnlk.bandtronome.playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongPart implements Playable {

    public String name = "";
    public final List<Repeatable<Bar>> bars = new ArrayList<>();
    /**
     * Replaced from JSON only when an id key is present; otherwise the random id stays, so id-less
     * data gets a new id on each read.
     */
    public String id = UUID.randomUUID().toString();

    public SongPart() {
        addBar();
    }

    public void setName(String name) {
        this.name = name;
    }

    public Repeatable<Bar> addBar(Bar bar, int times) {
        // The Bar is wrapped, not copied, so later changes to it show in this part.
        Repeatable<Bar> repeatableBar = new Repeatable<>(bar, times);
        bars.add(repeatableBar);
        return repeatableBar;
    }

    public Repeatable<Bar> addBar() {
        return addBar(new Bar(), 1);
    }

    @Override
    public long getSize() {
        long size = 0;
        // Sums repeated bar counts, e.g. one bar 4 times plus one bar 2 times gives 6.
        for (Repeatable<Bar> bar: bars) {
            size += bar.getSize();
        }
        return size;
    }

    @Override
    public List<Bar> getBars() {
        List<Bar> bars = new ArrayList<>();
        for (Playable bar : this.bars) {
            bars.addAll(bar.getBars());
        }
        return bars;
    }

    /**
     * position must be at least 1, and for moveDown below the last index, or
     * IndexOutOfBoundsException is thrown.
     */
    public void moveUp(int position) {
        swapBars(position, position-1);
    }

    public void moveDown(int position) {
        swapBars(position, position+1);
    }

    private void swapBars(int position, int newPosition) {
        Repeatable<Bar> bar = bars.get(position);
        bars.set(position, bars.get(newPosition));
        bars.set(newPosition, bar);
    }

    public boolean removeBar(int position) {
        if (bars.size() > 1) {
            bars.remove(position);
            return true;
        }
        return false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonSongPart = new JSONObject();
        jsonSongPart.put("name", name);
        jsonSongPart.put("id", id);

        JSONArray jsonBars = new JSONArray();
        for (Repeatable<Bar> bar : bars) {
            jsonBars.put(bar.toJson());
        }
        jsonSongPart.put("bars", jsonBars);
        return jsonSongPart;
    }

    @Override
    public SongPart fromJson(JSONObject object) throws JSONException {
        name = object.getString("name");
        if (object.has("id")) {
            id = object.getString("id");
        }
        // Clearing drops the default bar the constructor added, so the part holds only the bars
        // from the JSON.
        bars.clear();

        JSONArray jsonBars = object.getJSONArray("bars");
        for (int i = 0; i < jsonBars.length(); i++) {
            bars.add(new Repeatable<Bar>().fromJson(jsonBars.getJSONObject(i)));
        }
        return this;
    }

    public String toString() {
        return "name='" + name;
    }
}
