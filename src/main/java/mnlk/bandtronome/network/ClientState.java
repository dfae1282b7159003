/*
 * Lists the states a client passes through, each tied to a string resource. getString resolves the
 * label through the context singleton on every call.
 */
package mnlk.bandtronome.network;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;

public enum ClientState {
    IDLE(R.string.client_status_idle),
    SEARCHING(R.string.client_status_searching),
    CONNECTING(R.string.client_status_connecting),
    SYNCING(R.string.client_status_syncing),
    SYNCING_PLAYLIST(R.string.client_status_syncing_playlist),
    CONNECTED(R.string.client_status_connected),
    DISCONNECTING(R.string.client_status_disconnecting);


    private int stringId;

    ClientState(int stringId) {
        this.stringId = stringId;
    }

    public String getString() {
        return ContextSingletons.getInstance().getString(stringId);
    }

}
