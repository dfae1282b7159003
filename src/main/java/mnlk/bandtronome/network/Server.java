/*
 * Runs the host side of a metronome network: it accepts client connections, checks each client's
 * handshake, measures that client's clock offset and then pushes metronome and playlist state to
 * every connected client as JSON strings written with DataOutputStream.writeUTF. Transport details
 * such as sockets, streams, ports and client names come from subclass hooks, so the same flow
 * serves each NetworkType. An accept loop hands each connection to a handshake task, which starts
 * a per-client reader and a clock measurement. The reader routes clock and playlist replies to
 * waiting tasks through two maps keyed by connection, and each waiting task blocks on a
 * CountDownLatch. All sends run on one cached thread pool, and every time sent to a client is
 * first shifted by that client's stored offset so it means the same instant on the client's own
 * clock.
 */
package mnlk.bandtronome.network;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.network.bluetooth.BluetoothServer;
import mnlk.bandtronome.network.wifi.accesspoint.WifiAccessPointServer;
import mnlk.bandtronome.network.wifi.adhoc.WifiAdhocServer;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ST is the type that listens for connections and CT the type of one accepted client connection;
 * both are only handled through the abstract hooks below.
 */
public abstract class Server<ST,CT> {
    private static final String TAG = Server.class.getName();
    /**
     * Holds the one active server: createServer sets it and shutdown clears it, and the static
     * start and shutdown do nothing while it is null.
     */
    public static Server INSTANCE;

    /**
     * A copy-on-write set, so the broadcast loops iterate a snapshot and a client joining or
     * leaving meanwhile cannot make them throw.
     */
    protected Set<CT> clients = new CopyOnWriteArraySet<>();

    /**
     * Set from getServerPort when the listening socket is created.
     */
    protected int port;
    protected ServerState state;
    /**
     * A cached pool adds threads on demand, so the blocking accept loop, the per-client readers
     * and tasks that wait up to 15 seconds each hold their own thread without stalling short
     * sends.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();
    private SocketConnectionRunnable socketConnectionRunnable;

    /**
     * Maps a connection to its measurement in progress, so onClockResponse can hand it the reply;
     * an entry exists only between construction and the end of run.
     */
    private Map<CT, ProbabilisticClockOffsetRunnable> waitingClockOffsetRunnableMap = new ConcurrentHashMap<>();
    /**
     * Maps a connection to the playlist task awaiting that client's prepare answer; a newer task
     * for the same connection replaces the older entry.
     */
    private Map<CT, SetPlaylistModeRunnable> waitingPreparePlaylistRunnableMap = new ConcurrentHashMap<>();


    /**
     * Keyed by client name rather than by connection object, so a stored offset is found again for
     * any connection whose getClientName matches; shutdown clears it and sets it to null.
     */
    private Map<String, Long> clockOffsets = new ConcurrentHashMap<>();



    /**
     * Starting in IDLE also notifies the listeners once, during construction.
     */
    protected Server() {
        changeState(ServerState.IDLE);
    }

    /**
     * Queues one send per client; each task adds that client's offset to first when it is
     * constructed, so the offset is read here on the caller's thread.
     */
    public void setMetronomeConfigOnClients(int bpm, long first, int time_signatureBase, int time_signatureNotes) {
        for (CT socket : clients) {
            executorService.submit(new SetMetronomeConfigRunnable(socket, bpm, first, time_signatureBase, time_signatureNotes));
        }
    }

    /**
     * The offset is added only when each task runs, not when it is queued here.
     */
    public void setMetronomeRunning(boolean running, long first, boolean playlistMode) {
        for (CT socket : clients) {
            executorService.submit(new SetMetronomeStateRunnable(socket, running, first, playlistMode));
        }
    }

    /**
     * Sends bpm, time signature and the client-clock time of the next first beat. If the client
     * has no offset yet, 0 is used and getClockOffset starts a measurement, whose end resends the
     * state with the real offset.
     */
    private class SetMetronomeConfigRunnable implements Runnable {
        private CT socket;
        private int bpm;
        private long lastFirstClientTick;
        private int time_signatureBase;
        private int time_signatureNotes;

        SetMetronomeConfigRunnable(CT socket, int bpm, long first, int time_signatureBase, int time_signatureNotes) {
            this.socket = socket;
            this.bpm = bpm;
            this.lastFirstClientTick = first + getClockOffset(socket);
            this.time_signatureBase = time_signatureBase;
            this.time_signatureNotes = time_signatureNotes;
        }

        @Override
        public void run() {
            Log.i(TAG, "Setting metronome config on Client " + getClientName(socket));
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.SET_CLOCK_CONFIG_REQUEST.value);
                    request.put("bpm", bpm);
                    request.put("base", time_signatureBase);
                    request.put("notes", time_signatureNotes);
                    request.put("lastFirst", lastFirstClientTick);
                    // writeUTF writes a two-byte length and then modified UTF-8, so the receiving
                    // side can read back exactly one message with readUTF.
                    dataOutputStream.writeUTF(request.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Carries the running flag, the playlist-mode flag and the next first beat; unlike the config
     * task, it reads the client's offset at send time.
     */
    private class SetMetronomeStateRunnable implements Runnable {
        private CT socket;
        private boolean running;
        private long when;
        private boolean playlistMode;

        SetMetronomeStateRunnable(CT socket, boolean running, long first, boolean playlistMode) {
            this.socket = socket;
            this.running = running;
            this.when = first;
            this.playlistMode = playlistMode;
        }

        @Override
        public void run() {
            Log.i(TAG, "Setting metronome state on Client " + getClientName(socket));
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.SET_CLOCK_STATE_REQUEST.value);
                    // Example: with first at 10000 ms on the server clock and a stored offset of
                    // 501, the client receives 10501.
                    request.put("lastFirst", when + getClockOffset(socket));
                    request.put("state",running);
                    request.put("p_mode", playlistMode);
                    dataOutputStream.writeUTF(request.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Runs a two-step exchange: it first sends the playlist id and a checksum, then waits for the
     * client's answer, and only then sends the mode with the positions and, if asked, the full
     * playlist.
     */
    private class SetPlaylistModeRunnable implements Runnable {
        private CT socket;
        private Playlist playlist;
        private int currentSong;
        private int currentSongpart;
        private int currentBar;
        private long nextFirstTick;
        private boolean running;
        private CountDownLatch latch;
        private boolean transmitPlaylist;

        SetPlaylistModeRunnable(CT socket, Playlist playlist, int currentSong, int currentSongpart, int currentBar, long first, boolean running) {
            this.socket = socket;
            this.playlist = playlist;
            this.currentSong = currentSong;
            this.currentSongpart = currentSongpart;
            this.currentBar = currentBar;
            // Converts the next first beat to client time once, here, so the second message uses
            // the offset as it was when the task was created.
            this.nextFirstTick = first + getClockOffset(socket);
            this.running = running;
            this.latch = new CountDownLatch(1);
            // Registration happens before run starts, so an answer can be routed even when it
            // arrives quickly. A later task for the same connection overwrites this entry, and
            // this task then gets no answer and stops when its wait times out.
            waitingPreparePlaylistRunnableMap.put(socket, this);
        }

        /**
         * Called from the client's reader thread; the latch release makes the write of
         * transmitPlaylist visible to the waiting thread.
         */
        void setResponse(boolean response) {
            this.transmitPlaylist = response;
            latch.countDown();
        }

        @Override
        public void run() {
            Log.i(TAG, "Setting playlist mode on Client " + getClientName(socket));
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.PREPARE_PLAYLIST_MODE_REQUEST.value);
                    request.put("p_id", playlist.id);
                    // The checksum is taken over the playlist's JSON including its own checksum
                    // field, and the client compares it against its stored copy.
                    String jsonString = playlist.toJsonWithChecksum().toString();
                    String checksum = Utils.checksum(jsonString);
                    request.put("p_sum", checksum);
                    dataOutputStream.writeUTF(request.toString());

                    // This waits up to 15 seconds, as a clock probe does, for
                    // onPreparePlaylistResponse to deliver the client's answer; without one nothing
                    // more is sent. The cached pool adds threads, so other tasks keep running
                    // meanwhile.
                    if (!latch.await(15, TimeUnit.SECONDS)) {
                        return;
                    }

                    request = new JSONObject();
                    request.put("type", ServerMessage.SET_PLAYLIST_MODE_REQUEST.value);
                    // True when the client answered with p_sum_m false (see
                    // ClientMessageRunnable). Only then are the playlist and all of its songs
                    // embedded; otherwise just the id and the positions go out.
                    if(transmitPlaylist) {
                        request.put("playlist", playlist.toJson());
                        JSONArray songsJson = new JSONArray();
                        for(Song s : playlist.songs) {
                            songsJson.put(s.toJson());
                        }
                        request.put("songs", songsJson);
                    }
                    request.put("p_id", playlist.id);
                    request.put("p_song", currentSong);
                    request.put("p_part", currentSongpart);
                    request.put("p_bar", currentBar);
                    request.put("lastFirst", nextFirstTick);
                    request.put("state",running);
                    // With the full playlist embedded, a message whose modified UTF-8 form is
                    // longer than 65535 bytes makes writeUTF throw UTFDataFormatException, which
                    // the outer catch then ignores.
                    dataOutputStream.writeUTF(request.toString());
                } catch (JSONException | InterruptedException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            } finally {
                // The two-argument remove drops the entry only if it still points to this task, so
                // a newer task registered for the same connection stays reachable.
                waitingPreparePlaylistRunnableMap.remove(socket, this);
            }
        }
    }

    /**
     * Each client gets its own task and its own 15-second wait, so one slow client does not hold
     * back the others.
     */
    public void setPlaylistMode(Playlist playlist, int currentSong, int currentSongpart, int currentBar, long first, boolean running) {
        Log.d(TAG, "Setting playlist mode on all clients");
        for (CT socket : clients) {
            setPlaylistMode(socket, playlist, currentSong, currentSongpart, currentBar, first, running);
        }
    }

    private void setPlaylistMode(CT socket, Playlist playlist, int currentSong, int currentSongpart, int currentBar, long nextFirstTick, boolean running) {
        Log.d(TAG, "Setting playlist mode on client " + socket.toString() );
        // The task is built on the caller's thread, so it registers in the waiting map and fixes
        // its offset before the pool ever runs it.
        executorService.submit(new SetPlaylistModeRunnable(socket, playlist, currentSong, currentSongpart, currentBar, nextFirstTick, running));
    }

    /**
     * Sends only the song, part and bar positions, without a handshake or a time.
     */
    private class SetPlaylistConfigRunnable implements Runnable {
        private CT socket;
        private int currentSong;
        private int currentSongpart;
        private int currentBar;

        SetPlaylistConfigRunnable(CT socket, int currentSong, int currentSongpart, int currentBar) {
            this.socket = socket;
            this.currentSong = currentSong;
            this.currentSongpart = currentSongpart;
            this.currentBar = currentBar;
        }

        @Override
        public void run() {
            Log.i(TAG, "Setting playlist config on Client " + getClientName(socket));
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.SET_PLAYLIST_CONFIG_REQUEST.value);
                    request.put("p_song", currentSong);
                    request.put("p_part", currentSongpart);
                    request.put("p_bar", currentBar);
                    dataOutputStream.writeUTF(request.toString());

                } catch (JSONException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The positions are sent without a time, so no clock offset is read or measured here.
     */
    public void setPlaylistConfig(int currentSong, int currentSongpart, int currentBar) {
        Log.d(TAG, "Setting playlist config on all clients");
        for (CT socket : clients) {
            executorService.submit(new SetPlaylistConfigRunnable(socket, currentSong, currentSongpart, currentBar));
        }
    }


    /**
     * STARTING is announced before startServer. A ServerException from it sends the state back to
     * IDLE, while other exceptions pass to the caller.
     */
    public static void start() {
        if (INSTANCE != null) {
            Log.d(TAG, "Starting server");
            INSTANCE.changeState(ServerState.STARTING);
            try {
                INSTANCE.startServer();
            } catch (ServerException e) {
                Log.d(TAG, "Error starting server: " + e.toString());
                INSTANCE.changeState(ServerState.IDLE);
            }
        }
    }

    /**
     * Tears down in order: it marks STOPPING, queues a disconnect message for each client, waits,
     * closes the listening socket, lets the subclass shut down, then stops the pool and clears the
     * offsets.
     */
    public static void shutdown() {
        if (INSTANCE != null) {
            Log.d(TAG, "shutting down");
            // STOPPING is the state the accept loop checks, so it stops taking connections once
            // its current wait returns.
            INSTANCE.changeState(ServerState.STOPPING);

            INSTANCE.disconnectClients();

            try {
                // Gives the queued disconnect messages up to one second to be written before the
                // transport is closed under them.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            if (INSTANCE.socketConnectionRunnable != null) {
                // Closing the listening socket is what can end the accept loop while it is blocked
                // waiting for a connection.
                Utils.tryClose(INSTANCE.socketConnectionRunnable.serverSocket);
            }

            try {
                INSTANCE.shutdownServer();
                ContextSingletons.getInstance().listeners().serverStopped();
            } catch (RuntimeException e) {
                Log.d(TAG, "Cannot shutdown server:", e);
            }

            try {
                // The pool has not been shut down yet at this point, so this call simply waits up
                // to one second before the shutdown on the next line.
                INSTANCE.executorService.awaitTermination(1L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            INSTANCE.executorService.shutdown();
            if (INSTANCE.clockOffsets != null) {
                INSTANCE.clockOffsets.clear();
            }
            INSTANCE.clockOffsets = null;

            // After this a new server needs createServer again, and every static entry point
            // returns at once.
            INSTANCE = null;
        }
    }

    /**
     * Only sends the message; removal from clients happens when the reader sees the connection
     * drop or the client asks to disconnect.
     */
    private void disconnectClients() {
        for (CT socket : clients) {
            INSTANCE.executorService.submit(new DisconnectClientRunnable(socket));
        }
    }

    private class DisconnectClientRunnable implements Runnable {
        private CT socket;

        DisconnectClientRunnable(CT socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "Disconnecting Client " + getClientName(socket));
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject joDisconnect = new JSONObject();
                    joDisconnect.put("type", ServerMessage.DISCONNECT_REQUEST.value);
                    dataOutputStream.writeUTF(joDisconnect.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Listeners are told even when the socket was never added, as for a rejected handshake.
     */
    protected void disconnect(CT socket) {
        clients.remove(socket);
        ContextSingletons.getInstance().listeners().clientDisconnected(getClientName(socket));
    }

    public ServerState getState() {
        return state;
    }

    /**
     * Every state change, including a repeat of the same state, notifies the listeners.
     */
    protected void changeState(ServerState newState) {
        state = newState;
        ContextSingletons.getInstance().listeners().serverStateChanged();
    }

    /**
     * Replaces INSTANCE without shutting down any previous server; for a value matched by no case,
     * INSTANCE stays as it was and is returned.
     */
    public static Server createServer(NetworkType networkType) {
        switch (networkType) {
            case WIFI:
                INSTANCE = new WifiAccessPointServer();
                break;
            case AD_HOC:
                INSTANCE = new WifiAdhocServer();
                break;
            case BLUETOOTH:
                INSTANCE = new BluetoothServer();
                break;
        }
        return INSTANCE;
    }

    abstract public ST getNewServerSocket() throws IOException;

    abstract public int getServerPort(ST serverSocket);

    abstract public CT getNewConnection(ST serverSocket) throws IOException;

    abstract protected void shutdownServer();

    abstract protected void unregisterService();

    abstract public NetworkType getNetworkType();

    abstract public String getHostname();

    /**
     * Called once for each message sent; the result is wrapped in a new DataOutputStream every
     * time.
     */
    abstract public DataOutputStream getDataOutputStream(CT socket) throws IOException;

    abstract public DataInputStream getDataInputStream(CT socket) throws IOException;

    abstract public void startServer();

    /**
     * The name is the key for clockOffsets and the value passed to the listeners and shown in
     * toasts.
     */
    abstract public String getClientName(CT socket);

    abstract public Collection<String> getClients();

    /**
     * If the pool has already been shut down, only a toast is shown and the state stays as it is.
     */
    protected void waitForClients() {
        if (!executorService.isShutdown()) {
            changeState(ServerState.RUNNING);
            socketConnectionRunnable = new SocketConnectionRunnable();
            executorService.submit(socketConnectionRunnable);
        } else {
            Toast.makeText(ContextSingletons.getInstance(), R.string.network_server_shutting_down, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Owns the listening socket for one run of the server; the socket is created in the
     * constructor and closed when run ends.
     */
    private class SocketConnectionRunnable implements Runnable {
        private ST serverSocket;

        SocketConnectionRunnable() {
            Log.i(TAG,"Creating server socket");
            // The server socket is created on the caller's thread. If this fails, the listeners
            // are told and the ServerException makes start put the state back to IDLE.
            try {
                serverSocket = getNewServerSocket();
                port = getServerPort(serverSocket);
            } catch (IOException e) {
                ContextSingletons.getInstance().listeners().serverStartFailed();
                throw new ServerException(e.toString());
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "Waiting for clients");
            try {
                // The state is checked only between connections; a blocked getNewConnection ends
                // only when it returns or throws.
                while (state != ServerState.STOPPING) {
                    CT socket;
                    try {
                        socket = getNewConnection(serverSocket);
                        Log.d(TAG, "Received connection attempt from " + getClientName(socket));
                        onClientConnectRequest(socket);
                    } catch (IOException e) {
                        Log.d(TAG, e.toString());
                        break;
                    }
                }
            } finally {
                // Runs on every exit, so the listening socket is closed whether the loop ended
                // through the state or an error.
                Utils.tryClose(serverSocket);
            }
        }
    }

    /**
     * Construction registers the measurement right away; if one is already registered for this
     * connection, the new one returns at once when run.
     */
    private void determineClockOffset(CT socket) {
        executorService.submit(new ProbabilisticClockOffsetRunnable(socket));
    }

    /**
     * Returns 0 for a client with no stored offset and starts a measurement, which later resends
     * state with the real value.
     */
    private long getClockOffset(CT socket) {
        Long offset = clockOffsets.get(getClientName(socket));
        if (offset == null) {
            determineClockOffset(socket);
            offset = 0L;
        }
        return offset;
    }

    /**
     * Measures one client's clock offset through request and reply round trips, stores it by
     * client name and then sends that client its initial state.
     */
    private class ProbabilisticClockOffsetRunnable implements Runnable {
        private CT socket;
        private String lastResponse = null;
        private CountDownLatch latch = new CountDownLatch(1);

        ProbabilisticClockOffsetRunnable(CT socket) {
            this.socket = socket;
            // This is registered at construction, before run starts, so onClockResponse can route
            // replies to it. While another measurement for the same socket is registered, that one
            // keeps the entry and this one does nothing: the other ends by resending the state.
            waitingClockOffsetRunnableMap.putIfAbsent(socket, this);
        }

        /**
         * Runs on the client's reader thread and wakes the loop waiting in run.
         */
        void setLastResponse(String lastResponse) {
            this.lastResponse = lastResponse;
            latch.countDown();
        }

        /**
         * Returns d - (round trip - client processing) / 2. Example: t_s 1000, t_r 1510, t_s2
         * 1512, t_r2 1020 gives a round trip of 20, processing of 2 and d of 510, so 510 - 9 =
         * 501; integer division truncates toward zero.
         */
        private long calcOffset(long t_s, long t_r, long t_s2, long t_r2) {
            long d = t_r - t_s;
            return -(t_r2 - t_s - (t_s2 - t_r) - d - d) / 2;
        }

        /**
         * Estimates the client's clock offset from 15 request/response round trips.
         */
        @Override
        public void run() {
            // The check runs on the pool thread, so it sees whether this object won the
            // putIfAbsent in the constructor.
            if (waitingClockOffsetRunnableMap.get(socket) != this) {
                return;
            }
            DataOutputStream dataOutputStream = null;
            try {
                try {
                    // A short pause before the first probe; each round adds another 50 ms, so 15
                    // prompt rounds take a little over 1.25 seconds.
                    SystemClock.sleep(500);

                    String clientName = getClientName(socket);
                    Log.i(TAG, "Syncing clock with Client " + clientName);
                    dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.CLOCK_REQUEST_PROBABILISTIC.value);

                    long offset = 0;
                    for (int i = 0; i < 15; i++) {
                        Log.d(TAG, "Syncing clock with Client " + clientName + ". Run #" + i);
                        SystemClock.sleep(50);

                        // A fresh latch is made before the request goes out, so this round waits
                        // for a reply that arrives after it was created.
                        latch = new CountDownLatch(1);
                        long send_time = SystemClock.uptimeMillis();

                        dataOutputStream.writeUTF(request.toString());

                        Log.d(TAG, "Syncing clock with Client " + clientName + ". Waiting for answer");
                        // The wait ends after 15 seconds even without a reply; that round is then
                        // skipped, so no earlier reply is taken for it.
                        if (!latch.await(15, TimeUnit.SECONDS)) {
                            continue;
                        }
                        long recv_time = SystemClock.uptimeMillis();

                        // The reply's clock_r and clock_s are the client's receive and send times;
                        // a missing field throws JSONException and ends the whole measurement
                        // without storing anything.
                        JSONObject response = new JSONObject(lastResponse);
                        long client_recv = response.getLong("clock_r");
                        long client_send = response.getLong("clock_s");

                        long offset_tmp = calcOffset(send_time, client_recv, client_send, recv_time);
                        // An offset of 0 so far counts as no sample yet. Later samples are
                        // averaged with the running value, so the newest always weighs half: 501
                        // then 503 gives 502, then 499 gives 500.
                        if (offset == 0) {
                            offset = offset_tmp;
                        } else {
                            offset = (offset + offset_tmp) / 2;
                        }
                    }
                    Log.d(TAG, "Probabilistic Clock offset for " + clientName + ": " + offset);
                    // The offset is stored before the state is resent, so the tasks created there
                    // find it and do not start another measurement. If every round timed out, 0 is
                    // stored.
                    clockOffsets.put(clientName, offset);
                    setInitialMetronomeConfigAndState(socket);
                    Log.d(TAG, "Probabilistic Clock offset finished");

                } catch (InterruptedException | JSONException | IOException e) {
                    Log.e(TAG, "Unable to get request", e);
                    try {
                        if (dataOutputStream != null) {
                            dataOutputStream.flush();
                        }
                    } catch (IOException eFlush) {
                        Log.e(TAG, "Unable to flush dataOutputStream", eFlush);
                    }
                }
            } finally {
                // Frees the slot on success and on failure, so a later resync or resend can
                // register again.
                waitingClockOffsetRunnableMap.remove(socket, this);
            }
        }
    }

    /**
     * This starts a fresh measurement for every connected client that has none running. Each one
     * ends by resending that client's current state.
     */
    public void resyncAll() {
        for (CT socket : clients) {
            executorService.submit(new ProbabilisticClockOffsetRunnable(socket));
        }
    }


    /**
     * Connections that arrive while the server is not RUNNING are neither handled nor closed here.
     */
    private void onClientConnectRequest(final CT socket) {
        if (state == ServerState.RUNNING) {
            executorService.submit(new ClientConnectionRunnable(socket));
        }
    }

    /**
     * Runs the handshake: it reads one request and checks its type and version, then adds the
     * client, replies, starts the reader and measures the clock.
     */
    private class ClientConnectionRunnable implements Runnable {
        CT socket;


        ClientConnectionRunnable(CT socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            String clientName = null;
            DataOutputStream dataOutputStream = null;
            DataInputStream dataInputStream = null;
            try {
                clientName = getClientName(socket);
                dataInputStream = getDataInputStream(socket);
                dataOutputStream = getDataOutputStream(socket);
                String connectRequest = dataInputStream.readUTF();
                Log.d(TAG, "Received connection message from " + clientName);
                JSONObject message = new JSONObject(connectRequest);
                int typeId = message.getInt("type");
                // A request without a version field keeps -1, which then fails the version check.
                int version = -1;
                try {
                    version = message.getInt("version");
                } catch (JSONException ignored) {
                }

                if (typeId != ClientMessage.CONNECTION_REQUEST.value) {
                    Log.d(TAG, "Connection attempt with wrong type: " + ServerMessage.valueOf(typeId));
                    throw new IllegalStateException();
                } else if (version != Constants.NETWORK_API_VERSION) {
                    Log.d(TAG, "Connection attempt from client with incompatible version: " + version);
                    ContextSingletons.getInstance().activity().runOnUiThread(() -> Toast.makeText(ContextSingletons.getInstance().activity(), R.string.network_version_mismatch_server, Toast.LENGTH_LONG).show());
                    throw new IllegalStateException();
                } else
                    clients.add(socket);

                // The client is already in clients before the accepted reply is written; if that
                // write fails, the catch below removes it again.
                final JSONObject response = new JSONObject();
                response.put("type", ServerMessage.CONNECTION_ACCEPTED_RESPONSE.value);
                Log.d(TAG, "Sending connection response to " + clientName);
                dataOutputStream.writeUTF(response.toString());
                // The reader starts only after the reply, and it must be running before the
                // measurement so clock replies get routed.
                onClientConnected(socket);
                ContextSingletons.getInstance().listeners().clientConnected(getClientName(socket));

                Log.d(TAG, "Determining clock offset for" + clientName);
                determineClockOffset(socket);
            } catch (IOException | JSONException | IllegalStateException e) {
                Log.e(TAG, "Unable to get request", e);
                // Any failure closes the socket and both streams and runs disconnect, which also
                // notifies the listeners.
                Utils.tryClose(socket, dataInputStream, dataOutputStream);
                disconnect(socket);
            }
        }
    }

    /**
     * Skipped unless RUNNING; the client then stays in clients with no reader started for it.
     */
    private void onClientConnected(CT socket) {
        if (state == ServerState.RUNNING) {
            executorService.submit(new ClientMessageRunnable(socket));
            ContextSingletons.getInstance().activity().runOnUiThread(() -> Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.network_client_connected, getClientName(socket)), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The only reader of a client's input after the handshake; replies are dispatched by type to
     * waiting tasks, and the loop ends on a disconnect request or a read error.
     */
    private class ClientMessageRunnable implements Runnable {

        CT socket;

        ClientMessageRunnable(CT socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            Log.d(TAG, "Waiting for messages from client");
            boolean run = true;
            while (run) {
                try {

                    // The stream is fetched again for each message, and readUTF blocks until a
                    // complete length-prefixed message arrives.
                    DataInputStream dataInputStream = getDataInputStream(socket);
                    String message = dataInputStream.readUTF();
                    try {
                        JSONObject joMessage = new JSONObject(message);
                        ClientMessage messageType = ClientMessage.valueOf(joMessage.getInt("type"));
                        switch (messageType) {
                            case RESYNC_REQUEST:
                                determineClockOffset(socket);
                                break;
                            case CLOCK_RESPONSE:
                                onClockResponse(socket, message);
                                break;
                            case CONNECTION_REQUEST:
                                Log.w(TAG, "Received Client connection request from already connected client");
                                break;
                            case DISCONNECT_REQUEST:
                                run = false;
                                disconnect(socket);
                                break;
                            case PREPARE_PLAYLIST_MODE_RESPONSE:
                                // p_sum_m is inverted here, so false from the client becomes true
                                // for transmitPlaylist and the full playlist is sent.
                                onPreparePlaylistResponse(socket, !joMessage.getBoolean("p_sum_m"));
                                break;
                        }
                    } catch (JSONException e) {
                        // A malformed message is only logged and the loop keeps reading.
                        Log.d(TAG, "", e);
                    }
                } catch (IOException e) {
                    // A read failure ends the loop and removes the client, but does not close its
                    // socket here.
                    Log.d(TAG, "Lost connection to " + getClientName(socket) + e.toString());
                    run = false;
                    disconnect(socket);
                }
            }
        }
    }

    /**
     * An answer with no waiting task, for example one arriving after the 15-second timeout, is
     * dropped.
     */
    private void onPreparePlaylistResponse(CT socket, boolean response) {
        SetPlaylistModeRunnable runnable = waitingPreparePlaylistRunnableMap.get(socket);
        if (runnable != null) {
            runnable.setResponse(response);
        }
    }

    /**
     * Replies that arrive while no measurement is registered for this connection are dropped.
     */
    private void onClockResponse(CT socket, String message) {
        ProbabilisticClockOffsetRunnable runnable = waitingClockOffsetRunnableMap.get(socket);
        if (runnable != null) {
            runnable.setLastResponse(message);
        }
    }

    private void setInitialMetronomeConfigAndState(CT socket) {
        PlaylistMetronome playlistMetronome = ContextSingletons.getInstance().playlistMetronome();
        Metronome metronome = ContextSingletons.getInstance().metronome();
        // The mode is read from the activity: without playlist mode the plain metronome state is
        // sent; otherwise the full playlist handshake runs, with the bar passed one below
        // playlistMetronome.currentBar.
        if(!ContextSingletons.getInstance().activity().playlistModeActive)
            executorService.submit(new SetInitialMetronomeConfigRunnable(socket,
                    Config.metronome_bpm,
                    metronome.getNextFirstTickClock(),
                    Config.metronome_time_signature_base,
                    Config.metronome_time_signature_notes,
                    metronome.running));
        else
            setPlaylistMode(socket, playlistMetronome.playlist, playlistMetronome.currentSong, playlistMetronome.currentSongPart, playlistMetronome.currentBar-1, playlistMetronome.getNextFirstTickClock(), playlistMetronome.running);
    }

    /**
     * Sends bpm, time signature, next first beat and the running flag in one message, as opposed
     * to the separate config and state messages used later.
     */
    private class SetInitialMetronomeConfigRunnable implements Runnable {
        private CT socket;
        private int bpm;
        private long lastFirstClientTick;
        private int time_signatureBase;
        private int time_signatureNotes;
        private boolean running;

        SetInitialMetronomeConfigRunnable(CT socket, int bpm, long first, int time_signatureBase, int time_signatureNotes, boolean running) {
            this.socket = socket;
            this.bpm = bpm;
            // Called only after the offset is stored, so this normally reads the measured value
            // rather than starting another measurement.
            this.lastFirstClientTick = first + getClockOffset(socket);
            this.time_signatureBase = time_signatureBase;
            this.time_signatureNotes = time_signatureNotes;
            this.running = running;
        }

        @Override
        public void run() {
            Log.i(TAG, "Setting initial config on Client " + getClientName(socket));
            try {
                DataOutputStream dataOutputStream = new DataOutputStream(getDataOutputStream(socket));
                try {
                    JSONObject request = new JSONObject();
                    request.put("type", ServerMessage.SET_INITIAL_CLOCK_CONFIG_REQUEST.value);
                    request.put("bpm", bpm);
                    request.put("base", time_signatureBase);
                    request.put("notes", time_signatureNotes);
                    request.put("lastFirst", lastFirstClientTick);
                    request.put("state",running);
                    dataOutputStream.writeUTF(request.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to get request", e);
                    dataOutputStream.flush();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Receives the server's events through ContextSingletons listeners: state changes, a client
     * connecting or disconnecting, a failure to create the listening socket, and the end of
     * shutdown.
     */
    public interface ServerListener {
        void clientConnected(String clientName);

        void clientDisconnected(String clientName);

        void serverStartFailed();

        void serverStartSuccessful();

        void serverStateChanged();

        void serverStopped();
    }
}
