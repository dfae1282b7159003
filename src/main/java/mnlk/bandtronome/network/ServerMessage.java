/*
 * Translates between message constants and the integer codes sent over the connection. Each
 * constant stores its code in value. A lookup map, filled once when the class loads, lets
 * valueOf(int) turn a received code back into its constant.
 */
package mnlk.bandtronome.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum containing all messages sent or received by a server
 *
 */
public enum ServerMessage {
	/* Main statuses */
	CONNECTION_ACCEPTED_RESPONSE(1),
	CONNECTION_REFUSED_RESPONSE(2),
	CLOCK_REQUEST_PROBABILISTIC(4),
	SYNC_CLOCK_REQUEST(5),
	SET_CLOCK_CONFIG_REQUEST(6),
	SET_INITIAL_CLOCK_CONFIG_REQUEST(7),
	SET_CLOCK_STATE_REQUEST(8),
	DISCONNECT_REQUEST(9),

	/* Playlist statuses */
	SET_PLAYLIST_MODE_REQUEST(10),
	PREPARE_PLAYLIST_MODE_REQUEST(11),
	SET_PLAYLIST_CONFIG_REQUEST(12);

	public final int value;

	private ServerMessage(int value) {
		this.value = value;
	}

	/**
	 * Filled by the static block below. Enum constants are created before this block runs, so
	 * values() is already complete.
	 */
	private static Map<Integer, ServerMessage> map = new HashMap<Integer, ServerMessage>();
	static {
		for (ServerMessage status : ServerMessage.values()) {
			map.put(status.value, status);
		}
	}

	/**
	 * Returns null for any code without a constant, such as 3 or 13.
	 */
	public static ServerMessage valueOf(int serverStatus) {
		return map.get(serverStatus);
	}
}
