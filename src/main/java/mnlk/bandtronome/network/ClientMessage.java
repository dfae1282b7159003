/*
 * Lists the codes for messages the client sends, written as each JSON message's "type" field.
 * valueOf(int) maps a code back to its constant, and returns null for unknown codes.
 */
package mnlk.bandtronome.network;

import java.util.HashMap;
import java.util.Map;

public enum ClientMessage {
    CONNECTION_REQUEST(0),
    CLOCK_RESPONSE(1),
    RESYNC_REQUEST(2),
    DISCONNECT_REQUEST(3),
    PREPARE_PLAYLIST_MODE_RESPONSE(4);

    private static Map<Integer, ClientMessage> map = new HashMap<>();

    static {
        for (ClientMessage instruction : ClientMessage.values()) {
            map.put(instruction.value, instruction);
        }
    }

    public final int value;

    ClientMessage(int value) {
        this.value = value;
    }

    public static ClientMessage valueOf(int value) {
        return map.get(value);
    }
}
