/*
 * Runs the client side of a metronome network session, with the transport supplied by a subclass,
 * and applies the server's JSON instructions to the local metronomes. One client at a time lives
 * in the static INSTANCE, which createClient sets and disconnect clears. A subclass calls
 * connectToHost; ConnectToServerTask then opens the socket and streams, sends a connection request
 * and reads one reply. On acceptance, WaitForInstructionsTask reads messages in a loop and posts
 * each to instructionHandler, which dispatches on the message type. Replies go out through
 * background tasks on the same output stream, and every state change passes through changeState,
 * which notifies the listener.
 */
package mnlk.bandtronome.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.network.bluetooth.BluetoothClient;
import mnlk.bandtronome.network.wifi.accesspoint.WifiAccessPointClient;
import mnlk.bandtronome.network.wifi.adhoc.WifiAdhocClient;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CT is the transport's socket type. getNewClientSocket creates it, and the two stream getters
 * wrap it.
 */
public abstract class Client<CT> {

    /**
     * The static methods search and disconnect act on this instance and do nothing while it is
     * null.
     */
    public static Client INSTANCE;
    private static final String TAG = Client.class.getCanonicalName();

    protected ClientState state;

    /**
     * Field initializers run before the constructor body, so this listener is already set when the
     * constructor's changeState(IDLE) notifies it.
     */
    protected ClientListener listener = ContextSingletons.getInstance().listeners();

    /**
     * Set true once the instruction loop starts and back to false by disconnect. It is the loop's
     * condition, and onPostExecute reads it to tell a requested disconnect from a lost connection.
     */
    private boolean connected = false;
    private CT socket;
    private DataInputStream dataInputStream = null;
    private DataOutputStream dataOutputStream = null;


    /**
     * A Handler built without a Looper binds to the constructing thread's looper. Instructions are
     * therefore applied on that thread, not on the thread reading the socket.
     */
    private Handler instructionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Metronome metronome = ContextSingletons.getInstance().metronome();
            PlaylistMetronome playlistMetronome = ContextSingletons.getInstance().playlistMetronome();

            try {
                JSONObject jsonObject = (JSONObject) msg.obj;

                int typeInt = jsonObject.getInt("type");
                // Codes with no matching ServerMessage give null, and such messages are logged and
                // dropped.
                ServerMessage serverMessage = ServerMessage.valueOf(typeInt);
                if (serverMessage == null) {
                    Log.w(TAG, "Received message of unknown type " + typeInt);
                    return;
                }
                Log.d(TAG, "Received message of type " + serverMessage.name());

                switch (serverMessage) {
                    case CONNECTION_ACCEPTED_RESPONSE:
                        changeState(ClientState.CONNECTED);
                        break;
                    case CLOCK_REQUEST_PROBABILISTIC:
                        changeState(ClientState.SYNCING);
                        // The reply is written on a pool thread, because writing to the output
                        // stream blocks.
                        new RespondProbabilisticClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case SET_PLAYLIST_CONFIG_REQUEST:
                        int playlistSongId = jsonObject.getInt("p_song");
                        int playlistPartId = jsonObject.getInt("p_part");
                        int playlistBarId = jsonObject.getInt("p_bar");

                        // This keeps the current playlist and only moves the position to the given
                        // song, part and bar.
                        playlistMetronome.setPlaylist(playlistMetronome.playlist, playlistSongId, playlistPartId, playlistBarId);
                        break;
                    case SET_CLOCK_CONFIG_REQUEST:
                        // The clock config targets the plain metronome, so playlist mode is
                        // switched off first.
                        if (ContextSingletons.getInstance().activity().playlistModeActive) {
                            ContextSingletons.getInstance().activity().setPlaylistModeEnabled(false);
                        }

                        int bpm = jsonObject.getInt("bpm");
                        int base = jsonObject.getInt("base");
                        int notes = jsonObject.getInt("notes");
                        long lastFirst = jsonObject.getLong("lastFirst");
                        metronome.manualOffset = 0;
                        // The server's lastFirst is shifted by Config.client_manual_offset, which
                        // connectToHost and disconnect reset to 0. A lastFirst of 1000 with an
                        // offset of 20 gives 1020.
                        metronome.setBpmAndResync(bpm, lastFirst + Config.client_manual_offset, base, notes);
                        break;
                    case SET_CLOCK_STATE_REQUEST:
                        // This local shadows the state field for the rest of the switch block.
                        boolean state = jsonObject.getBoolean("state");
                        // lastFirst was declared in the previous case. Variables declared in a
                        // switch block stay in scope for the later cases, so they only assign it
                        // here.
                        lastFirst = jsonObject.getLong("lastFirst");
                        boolean playlistMode = jsonObject.getBoolean("p_mode");

                        // p_mode chooses which metronome the start or stop below applies to.
                        if (playlistMode) {
                            metronome = playlistMetronome;
                        }

                        if (state) {
                            metronome.manualOffset = 0;
                            metronome.startAt(lastFirst + Config.client_manual_offset, false);
                        } else {
                            metronome.stop();

                            // Stopping in playlist mode also resets the playlist metronome's
                            // current song part.
                            if (playlistMode) {
                                playlistMetronome.resetCurrentSongpart();
                            }
                        }
                        break;
                    case SET_PLAYLIST_MODE_REQUEST:
                        changeState(ClientState.CONNECTED);
                        String playlistId = jsonObject.getString("p_id");
                        Playlist playlist = null;

                        // The full playlist comes only when the message carries it. Otherwise the
                        // client loads its local copy by id, which the prepare reply earlier
                        // reported as present or not.
                        if (jsonObject.has("playlist")) {
                            JSONObject jPlaylist = jsonObject.getJSONObject("playlist");
                            JSONArray jSongs = jsonObject.getJSONArray("songs");
                            playlist = ContextSingletons.getInstance().playlistManager().createPlaylist(jPlaylist, jSongs);
                        } else {
                            playlist = ContextSingletons.getInstance().playlistManager().getPlaylistById(playlistId);
                        }

                        int songId = jsonObject.getInt("p_song");
                        int partId = jsonObject.getInt("p_part");
                        int barId = jsonObject.getInt("p_bar");
                        lastFirst = jsonObject.getLong("lastFirst");
                        state = jsonObject.getBoolean("state");

                        // Playlist mode is enabled before the playlist and position are set, and
                        // playback starts only if the server reports it running.
                        ContextSingletons.getInstance().activity().setPlaylistModeEnabled(true);
                        playlistMetronome.setPlaylist(playlist, songId, partId, barId);

                        if (state) {
                            playlistMetronome.manualOffset = 0;
                            playlistMetronome.startAt(lastFirst + Config.client_manual_offset, true);
                        }
                        break;
                    case SET_INITIAL_CLOCK_CONFIG_REQUEST:
                        changeState(ClientState.CONNECTED);
                        state = jsonObject.getBoolean("state");
                        // The metronome stops before the server's bpm, base and notes are applied
                        // one by one. It restarts only if the server's metronome is running.
                        metronome.stop();
                        metronome.setBpm(jsonObject.getInt("bpm"));
                        metronome.setTimeSignatureBase(jsonObject.getInt("base"));
                        metronome.setTimeSignatureNotes(jsonObject.getInt("notes"));
                        if (state) {
                            Log.d(TAG, "Starting metronome by initial request");
                            metronome.manualOffset = 0;
                            metronome.startAt(jsonObject.getLong("lastFirst") + Config.client_manual_offset, true);
                        }
                        break;
                    case PREPARE_PLAYLIST_MODE_REQUEST:
                        // The client reports, in the background, whether a local playlist matches
                        // both the server's id and its sum.
                        changeState(ClientState.SYNCING_PLAYLIST);
                        playlistId = jsonObject.getString("p_id");
                        String playlistSum = jsonObject.getString("p_sum");
                        boolean playlistPresent = ContextSingletons.getInstance().playlistManager().isPlaylistPresent(playlistId, playlistSum);
                        new RespondPreparePlaylistModeTask(playlistPresent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case DISCONNECT_REQUEST:
                        // Passing true means no disconnect request is sent back to the server.
                        disconnect(true);
                        break;
                }
            } catch (JSONException e) {
                // A message missing any expected field is dropped without logging.
                return;
            }
        }
    };


    protected Client() {
        // Every new client starts IDLE and notifies the listener at once.
        changeState(ClientState.IDLE);
    }


    public static void search() {
        if (INSTANCE != null) {
            INSTANCE.changeState(ClientState.SEARCHING);
            INSTANCE.searchServers();
        }
    }


    public abstract void searchServers();


    public abstract void handleDialogDismiss();


    public abstract String getHostname();


    public abstract NetworkType getNetworkType();


    /**
     * The lock on Client.class serializes calls from the handler, the connect task and the
     * instruction task. Whichever caller comes second finds INSTANCE null and returns. The steps
     * run in order: announce DISCONNECTING, notify the listener, let the subclass tear down, reset
     * the offset, queue a disconnect request only for a live client-initiated disconnect, close
     * the streams, go IDLE and clear INSTANCE.
     */
    public static void disconnect(boolean byServer) {
        synchronized (Client.class) {
            if (INSTANCE != null) {
                Log.d(TAG, "Client disconnecting");
                INSTANCE.changeState(ClientState.DISCONNECTING);
                INSTANCE.listener.onDisconnectedFromServer(byServer);
                INSTANCE.disconnectClient();
                Config.client_manual_offset = 0;
                if (INSTANCE.connected) {
                    INSTANCE.connected = false;
                    if (!byServer) {
                        INSTANCE.requestDisconnectTask();
                    }
                }
                // This 500 ms pause falls between queueing the disconnect request and closing the
                // stream that request writes to.
                SystemClock.sleep(500);
                Utils.tryClose(INSTANCE.dataInputStream, INSTANCE.dataOutputStream, INSTANCE.socket);
                INSTANCE.changeState(ClientState.IDLE);
                INSTANCE = null;
            }
        }
    }


    public abstract void disconnectClient();


    /**
     * Sends a message holding only the disconnect type code.
     */
    private class RequestDisconnectTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Requesting Disconnect");
            try {
                JSONObject json = new JSONObject();
                json.put("type", ClientMessage.DISCONNECT_REQUEST.value);
                dataOutputStream.writeUTF(json.toString());
            } catch (IOException | JSONException e) {
                Log.e(Client.class.getCanonicalName(), "Exception in RequestDisconnectTask", e);
            }
            return null;
        }
    }


    private void requestDisconnectTask() {
        new RequestDisconnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public ClientState getState() {
        return state;
    }


    /**
     * Every transition goes through here, so the listener sees each one, including IDLE at
     * construction.
     */
    protected void changeState(ClientState state) {
        this.state = state;
        listener.onClientStateChanged();
    }


    /**
     * UNSET matches no case, so INSTANCE keeps its previous value and that value is returned.
     */
    public static Client createClient(NetworkType networkType) {
        switch (networkType) {
            case WIFI:
                INSTANCE = new WifiAccessPointClient();
                break;
            case AD_HOC:
                INSTANCE = new WifiAdhocClient();
                break;
            case BLUETOOTH:
                INSTANCE = new BluetoothClient();
                break;
        }

        return INSTANCE;
    }


    /**
     * Each call moves both metronomes' offsets by one unit. Each start instruction from the server
     * resets the offset to 0.
     */
    public void increaseManualOffset() {
        ContextSingletons.getInstance().metronome().manualOffset += 1;
        ContextSingletons.getInstance().playlistMetronome().manualOffset += 1;
    }


    public void decreaseManualOffset() {
        ContextSingletons.getInstance().metronome().manualOffset -= 1;
        ContextSingletons.getInstance().playlistMetronome().manualOffset -= 1;
    }


    /**
     * A resync request goes out only while CONNECTED. In any other state the failure toast is
     * posted to the UI thread, because this may run elsewhere.
     */
    public void resync() {
        if (state == ClientState.CONNECTED) {
            new RequestResyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ContextSingletons.getInstance().activity().runOnUiThread(() ->
                Toast.makeText(
                        ContextSingletons.getInstance().activity(),
                        ContextSingletons.getInstance().activity().getString(R.string.client_resync_failed),
                        Toast.LENGTH_SHORT
                ).show()
            );
        }
    }


    private class RequestResyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Requesting Resync");
            try {
                JSONObject json = new JSONObject();
                json.put("type", ClientMessage.RESYNC_REQUEST.value);
                dataOutputStream.writeUTF(json.toString());
            } catch (IOException | JSONException e) {
                Log.e(Client.class.getCanonicalName(), "Exception in RequestResyncTask", e);
            }
            return null;
        }
    }


    private class RespondPreparePlaylistModeTask extends AsyncTask<Void, Void, Void> {

        private final boolean playlistPresent;


        RespondPreparePlaylistModeTask(boolean playlistPresent) {
            this.playlistPresent = playlistPresent;
        }


        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Respong prepare playlist mode with " + playlistPresent);
            try {
                JSONObject json = new JSONObject();
                json.put("type", ClientMessage.PREPARE_PLAYLIST_MODE_RESPONSE.value);
                // p_sum_m carries the result of isPlaylistPresent, taken when the prepare request
                // arrived.
                json.put("p_sum_m", playlistPresent);
                dataOutputStream.writeUTF(json.toString());
            } catch (IOException | JSONException e) {
                Log.e(Client.class.getCanonicalName(), "Exception in RespondPreparePlaylistModeTask", e);
            }
            return null;
        }
    }


    private class RespondProbabilisticClockTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // clock_r is read as the task starts and clock_s just before it is stored. Both come
            // from SystemClock.uptimeMillis, so their gap covers the logging and the building of
            // the JSON.
            long ts = SystemClock.uptimeMillis();
            Log.d(TAG, "Responding ClockRequest");
            try {
                JSONObject json = new JSONObject();
                json.put("type", ClientMessage.CLOCK_RESPONSE.value);
                json.put("clock_r", ts);
                json.put("clock_s", SystemClock.uptimeMillis());
                dataOutputStream.writeUTF(json.toString());
            } catch (IOException | JSONException e) {
                Log.e(Client.class.getCanonicalName(), "Exception in RespondProbabilisticClockTask", e);
            }
            return null;
        }
    }


    protected void connectToHost() {
        Log.d(TAG, "Connecting...");

        changeState(ClientState.CONNECTING);
        // The offset resets at each connection attempt, so an old session's offset never shifts
        // the new session's start times.
        Config.client_manual_offset = 0;

        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("type", ClientMessage.CONNECTION_REQUEST.value);
            // Protocol version sent to the server
            jsonData.put("version", Constants.NETWORK_API_VERSION);

            // This task runs on AsyncTask's default serial executor. The other tasks here use the
            // thread pool.
            new ConnectToServerTask().execute(jsonData);
        } catch (JSONException e) {
            Log.e(TAG, "can't put request", e);
            Client.disconnect(false);
        }
    }


    public abstract void connectToChosenServer(String item);


    private class WaitForInstructionsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Waiting for instructions");

            // This is set on the background thread, only after the server has accepted the
            // connection.
            connected = true;
            while (connected) {
                try {
                    // readUTF blocks until a message arrives. An IOException, including one from
                    // streams closed by disconnect, ends the loop.
                    String message = dataInputStream.readUTF();
                    JSONObject jsonObject = new JSONObject(message);
                    // This hands the parsed object to instructionHandler's thread, using a what
                    // code of 0.
                    instructionHandler.sendMessage(Message.obtain(instructionHandler, 0, jsonObject));
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                    break;
                } catch (JSONException e) {
                    Log.e(TAG, "Exception in WaitForInstructionsTask", e);
                    break;
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Closes socket and streams whatever ended the loop. Unless a disconnect ended it, the
            // connection was lost, and the client disconnects as when the server asks it to.
            Utils.tryClose(socket, dataInputStream, dataOutputStream);
            if (connected) {
                Client.disconnect(true);
            }
        }
    }


    /**
     * Streams are obtained output first, then input, before the single request is sent. Success
     * requires exactly one reply whose type is CONNECTION_ACCEPTED_RESPONSE. That reply is
     * consumed here and never reaches instructionHandler.
     */
    protected class ConnectToServerTask extends AsyncTask<JSONObject, Void, Void> {

        private JSONObject jsonData;
        private boolean success;

        @Override
        protected Void doInBackground(JSONObject... params) {
            Log.d(TAG, "Opening Client Socket");

            jsonData = params[0];

            try {
                socket = getNewClientSocket();
                dataOutputStream = getDataOutputStream(socket);
                dataInputStream = getDataInputStream(socket);

                dataOutputStream.writeUTF(jsonData.toString());

                Log.i(TAG, "waiting for response from host");
                String message = dataInputStream.readUTF();
                JSONObject jsonReceived = new JSONObject(message);
                success = jsonReceived.getInt("type") == ServerMessage.CONNECTION_ACCEPTED_RESPONSE.value;
            } catch (IOException | JSONException e) {
                success = false;
                Log.e(TAG, "Connection failed!", e);
                // onPostExecute then calls disconnect again, where an INSTANCE already set to null
                // makes the call return at once.
                Client.disconnect(false);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            // This runs on the UI thread. On success the listener is told before the instruction
            // loop starts on the thread pool.
            if (success) {
                Toast.makeText(
                        ContextSingletons.getInstance(),
                        ContextSingletons.getInstance().getString(R.string.client_connection_successful),
                        Toast.LENGTH_SHORT
                ).show();
                listener.onConnectedToServer();
                new WaitForInstructionsTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                Client.disconnect(false);
                Toast.makeText(
                        ContextSingletons.getInstance(),
                        ContextSingletons.getInstance().getString(R.string.client_connection_failed),
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }


    protected abstract DataOutputStream getDataOutputStream(CT socket) throws IOException;


    protected abstract DataInputStream getDataInputStream(CT socket) throws IOException;


    /**
     * ConnectToServerTask calls this first and passes the result to both stream getters.
     */
    protected abstract CT getNewClientSocket() throws IOException;


    public abstract String getLocalAddress();


    /**
     * Receives the client's state changes from changeState, the accepted connection, and each
     * disconnect along with whether the server started it.
     */
    public interface ClientListener {
        void showOrUpdateChooseServerDialog(List<String> hostAddresses);
        void onConnectedToServer();
        void onDisconnectedFromServer(boolean byServer);
        void onClientStateChanged();
    }

}
