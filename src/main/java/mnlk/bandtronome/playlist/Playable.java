/*
 * Contract shared by bars, parts, songs and playlists: JSON round trip, bar count and flattened
 * bar list.
 */
package mnlk.bandtronome.playlist;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface Playable {

    JSONObject toJson() throws JSONException;

    <T extends Playable> T fromJson(JSONObject object) throws JSONException;

    long getSize();

    List<Bar> getBars();
}
