/*
 * Wraps one Playable with a repeat count, multiplying its size and repeating its bars. The JSON
 * stores the wrapped item's simple class name as type, which fromJson uses to build a Bar or a
 * SongPart.
 */
package mnlk.bandtronome.playlist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Repeatable<T extends Playable> implements Playable {

    public int times = 1;
    public T playable;

    public Repeatable() {
    }

    public Repeatable(T playable, int times) {
        this.times = times;
        this.playable= playable;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonRepeatable = new JSONObject();
        jsonRepeatable.put("times", times);
        jsonRepeatable.put("playable", playable.toJson());
        // The type is the runtime simple class name, so it must stay in step with the cases in
        // fromJson.
        jsonRepeatable.put("type", playable.getClass().getSimpleName());
        return jsonRepeatable;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Repeatable<T> fromJson(JSONObject object) throws JSONException {
        times = object.getInt("times");
        String playableType =object.getString("type");
        JSONObject jsonPlayable = object.getJSONObject("playable");
        switch (playableType) {
            case "Bar":
                playable = (T) new Bar().fromJson(jsonPlayable);
                break;
            case "SongPart":
                playable = (T) new SongPart().fromJson(jsonPlayable);
                break;
        }

        return this;
    }

    @Override
    public long getSize() {
        // int times widens to long before multiplying; e.g. 3 repeats of a part of 4 bars give 12,
        // and times 0 gives 0.
        return times * playable.getSize();
    }

    @Override
    public List<Bar> getBars() {
        List<Bar> bars = new ArrayList<>();
        // The same Bar instances are added on every pass, e.g. times 2 over bars A, B gives A, B,
        // A, B.
        for (int i = 0; i < times; i++) {
            bars.addAll(playable.getBars());
        }
        return bars;
    }
}
