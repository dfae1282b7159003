/*
 * Describes one bar for the metronome: tempo in beats per minute, a time signature as notes over
 * base, and a subdivisions count, defaulting to 120 bpm in 4/4 with 1 subdivision. It reads and
 * writes itself as a flat JSON object and, as a Playable, counts as exactly one bar.
 */
package mnlk.bandtronome.playlist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Bar implements Playable {

    public short bpm = 120;
    public byte timeSignatureNotes = 4;
    public byte timeSignatureBase = 4;
    public byte subdivisions = 1;

    public Bar() {
    }

    /**
     * Arguments are narrowed by cast, bpm to short and the signature values to byte, so
     * out-of-range values wrap instead of failing; subdivisions keeps its default of 1.
     */
    public Bar(int bpm, int timeSignatureNotes, int timeSignatureBase) {
        this.bpm = (short) bpm;
        this.timeSignatureNotes = (byte) timeSignatureNotes;
        this.timeSignatureBase = (byte) timeSignatureBase;
    }

    @Override
    public List<Bar> getBars() {
        List<Bar> bars = new ArrayList<>();
        bars.add(this);
        return bars;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("bpm", bpm);
        object.put("timeSignatureNotes", timeSignatureNotes);
        object.put("timeSignatureBase", timeSignatureBase);
        object.put("subdivisions", subdivisions);

        return object;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Bar fromJson(JSONObject object) throws JSONException {
        bpm = (short) object.getInt("bpm");
        timeSignatureNotes = (byte) object.getInt("timeSignatureNotes");
        timeSignatureBase = (byte) object.getInt("timeSignatureBase");

        if (object.has("subdivisions")) {
            subdivisions = (byte) object.getInt("subdivisions");
        } else {
            // Data without subdivisions gets 2 for a base of 8 and 1 otherwise, e.g. 6/8 reads as
            // 2 and 3/4 as 1.
            subdivisions = (byte) ((timeSignatureBase == 8) ? 2 : 1);
        }
        return this;
    }

    public String toString() {
        return bpm + "bpm " + timeSignatureNotes + "/" + timeSignatureBase;
    }

    @Override
    public long getSize() {
        return 1;
    }
}
