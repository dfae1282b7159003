/*
 * Server lifecycle states, each tied to a string resource that getString resolves through the
 * shared context when it is called.
 */
package mnlk.bandtronome.network;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;

public enum ServerState {
	IDLE (R.string.server_status_idle),
	STARTING (R.string.server_status_starting),
	RUNNING (R.string.server_status_running),
	STOPPING (R.string.server_status_stopping);

	private int stringId;

	private ServerState(int stringId) {
		this.stringId = stringId;
	}

	public String getString() {
		return ContextSingletons.getInstance().getString(stringId);
	}
}
