/*
 * Routes callbacks from the navigation and playlist drawers, the metronome fragment, the ticker
 * dialog, both metronomes, and the network client and server. Each handler reaches shared objects
 * through ContextSingletons and the current activity. It then updates fragments, the
 * TickerProvider or Server.INSTANCE, and takes or releases audio focus. Fragments are found by
 * class on the activity, and a null result means that screen is not attached, so the update is
 * skipped. Most fragment updates are posted with runOnUiThread; the bpm, time-signature and
 * subdivision handlers call the fragment directly. Most handlers dereference activity() without a
 * null check, so they rely on an activity having been set.
 */
package mnlk.bandtronome;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Random;

import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.metronome.ticker.MainTicker;
import mnlk.bandtronome.metronome.ticker.SubTicker;
import mnlk.bandtronome.metronome.ticker.Ticker;
import mnlk.bandtronome.metronome.ticker.TickerException;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ui.ChooseTickerDialogFragment;
import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.network.NetworkType;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ui.ChooseServerDialogFragment;
import mnlk.bandtronome.network.ui.ClientControlFragment;
import mnlk.bandtronome.network.ui.ServerControlFragment;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.ui.PlaylistManagerFragment;
import mnlk.bandtronome.ui.AboutFragment;
import mnlk.bandtronome.ui.NavigationDrawerFragment;
import mnlk.bandtronome.ui.PlaylistDrawerFragment;
import mnlk.bandtronome.ui.SupportFragment;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;

public class Listeners implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        MetronomeFragment.MetronomeFragmentListener, ClientControlFragment.ClientControlListener, Client.ClientListener,
        Metronome.MetronomeChangeListener,
        Server.ServerListener, ChooseTickerDialogFragment.TickerDialogListener, PlaylistDrawerFragment.PlaylistDrawerCallbacks, PlaylistMetronome.PlaylistListener {
    private static final String TAG = Listeners.class.getSimpleName();

    /**
     * Package-private; the shared instance is made by ContextSingletons.listeners().
     */
    Listeners() {
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d(TAG, "onNavigationDrawerItemSelected: " + position);
        // The playlist drawer is refreshed and unlocked only for position 0, the metronome screen,
        // and locked for every other screen. If the activity holds no drawer, this step is skipped
        // but the screen still changes.
        if (ContextSingletons.getInstance().activity().playlistDrawerFragment != null) {
            if (position == 0) {
                ContextSingletons.getInstance().activity().playlistDrawerFragment.refresh();
                ContextSingletons.getInstance().activity().playlistDrawerFragment.unlockDrawer();
            } else {
                ContextSingletons.getInstance().activity().playlistDrawerFragment.lockDrawer();
            }
        }

        FragmentManager fragmentManager = ContextSingletons.getInstance().activity().getSupportFragmentManager();
        // Positions map to screens as follows: 0 metronome, 1 server, 2 client, 3 playlist
        // manager, 4 support, 5 about. Any other value leaves the container unchanged. Each screen
        // is the cached fragment from ContextSingletons, tagged with its class's canonical name.
        switch (position) {
            case 0:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().metronomeFragment(), MetronomeFragment.class.getCanonicalName())
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().serverControlFragment(), ServerControlFragment.class.getCanonicalName())
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().clientControlFragment(), ClientControlFragment.class.getCanonicalName())
                        .commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().playlistManagerFragment(), PlaylistManagerFragment.class.getCanonicalName())
                        .commit();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().supportFragment(), SupportFragment.class.getCanonicalName())
                        .commit();
                break;
            case 5:
                fragmentManager.beginTransaction()
                        .replace(R.id.container, ContextSingletons.getInstance().aboutFragment(), AboutFragment.class.getCanonicalName())
                        .commit();
                break;
        }
    }

    @Override
    public void onMetronomeConfigChanged() {
        // Sends bpm and time signature from Config, plus the metronome's next first-tick clock, to
        // all clients. This is skipped in playlist mode, where positions go out through
        // onPlaylistConfigChanged instead.
        if (Server.INSTANCE != null && !ContextSingletons.getInstance().activity().playlistModeActive) {
            Server.INSTANCE.setMetronomeConfigOnClients(Config.metronome_bpm, ContextSingletons.getInstance().metronome().getNextFirstTickClock(), Config.metronome_time_signature_base, Config.metronome_time_signature_notes);
        }
    }

    @Override
    public void onTickerAdded(TickerType tickerType, boolean isMainTicker) {
        // If getTicker throws, its message is shown as a toast and ticker stays null, so nothing
        // is added. The casts assume getTicker returns the main or sub kind that isMainTicker asks
        // for; a mismatch throws ClassCastException.
        Ticker ticker = null;
        try {
            ticker = ContextSingletons.getInstance().tickerProvider().getTicker(tickerType);
        } catch (TickerException e) {
            Toast.makeText(ContextSingletons.getInstance().activity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        if (ticker != null) {
            if (isMainTicker) {
                ContextSingletons.getInstance().tickerProvider().addMainTicker(tickerType, (MainTicker) ticker);
            } else {
                ContextSingletons.getInstance().tickerProvider().addSubTicker(tickerType, (SubTicker) ticker);
            }
        }
        // Focus is requested here only if a metronome is already running; otherwise
        // onMetronomeStateChanged requests it when playback starts. The running checks go through
        // the getters, which build a metronome if none exists yet.
        if (tickerType == TickerType.SOUND && (ContextSingletons.getInstance().metronome().running || ContextSingletons.getInstance().playlistMetronome().running)) {
            ContextSingletons.getInstance().activity().requestAudioFocus();
        }
    }

    @Override
    public void onTickerRemoved(TickerType tickerType, boolean isMainTicker) {
        if (isMainTicker) {
            ContextSingletons.getInstance().tickerProvider().removeMainTicker(tickerType);
        } else {
            ContextSingletons.getInstance().tickerProvider().removeSubTicker(tickerType);
        }
        // Mirrors onTickerAdded: removing the sound ticker while playing releases audio focus.
        if (tickerType == TickerType.SOUND && (ContextSingletons.getInstance().metronome().running || ContextSingletons.getInstance().playlistMetronome().running)) {
            ContextSingletons.getInstance().activity().abandonAudioFocus();
        }
    }

    @Override
    public void onCreateClient(NetworkType networkType) {
        Client.createClient(networkType);
    }

    @Override
    public void onClientSearchServer() {
        // A search starts only if onCreateClient has already produced a client.
        if (Client.INSTANCE != null) {
            Client.search();
        }
    }

    @Override
    public void onClientDisconnect() {
        // After disconnecting, playlist mode is switched off on the cached metronome fragment,
        // which the getter creates if needed. The playlist metronome is then reset.
        Client.disconnect(false);
        ContextSingletons.getInstance().metronomeFragment().setPlaylistModeEnabled(false);
        ContextSingletons.getInstance().playlistMetronome().reset();
        showUserEngagementDialog();
    }

    @Override
    public void onClientStateChanged() {
        final ClientControlFragment clientControlFragment = ContextSingletons.getInstance().activity().getFragment(ClientControlFragment.class);
        if (clientControlFragment != null) {
            // The client screen is refreshed only while it is attached, and the refresh is posted
            // to the UI thread.
            ContextSingletons.getInstance().activity().runOnUiThread(clientControlFragment::updateClientState);
        }
    }

    @Override
    public void onPlaylistSelected(int index) {
        // index is the position in playlistManager().playlists.
        setPlaylist(ContextSingletons.getInstance().playlistManager().playlists.get(index));
    }

    @Override
    public void onSongSelected(int index) {
        Song song = ContextSingletons.getInstance().playlistManager().songs.get(index);
        // A single song is wrapped in a new playlist named TEMPORARY_PLAYLIST_NAME so it goes
        // through the same setPlaylist path as a stored playlist.
        Playlist playlist = new Playlist(Constants.TEMPORARY_PLAYLIST_NAME);
        playlist.songs.add(song);
        setPlaylist(playlist);
    }

    private void setPlaylist(Playlist playlist) {
        // For an empty playlist, a toast names it and the drawer selection is cleared, and nothing
        // else changes. Playlist mode is not entered, and clients are not told.
        if (playlist.songs.isEmpty()) {
            Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().activity().getString(R.string.playlist_empty, playlist.name), Toast.LENGTH_SHORT).show();
            ContextSingletons.getInstance().activity().playlistDrawerFragment.deselectAll();
            return;
        }
        // Playlist mode is switched on in the activity before the playlist metronome receives the
        // playlist. When hosting, clients get the playlist with three zero indices, the next
        // first-tick clock and the current running flag.
        ContextSingletons.getInstance().activity().setPlaylistModeEnabled(true);
        ContextSingletons.getInstance().playlistMetronome().setPlaylist(playlist);
        if (Server.INSTANCE != null) {
            Server.INSTANCE.setPlaylistMode(playlist, 0, 0, 0,
                    ContextSingletons.getInstance().playlistMetronome().getNextFirstTickClock(),
                    ContextSingletons.getInstance().playlistMetronome().running);
        }
    }

    @Override
    public void onSongStarted(Playlist playlist, int songIndex) {
        // This handler and the two after it update the metronome screen only if it is attached.
        // The lambdas capture the callback arguments, so the posted update uses the values from
        // the time of the callback.
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setCurrentSong(playlist, songIndex));
        }
    }

    @Override
    public void onSongPartStarted(Playlist playlist, int songIndex, int partIndex) {
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setCurrentSongPart(playlist, songIndex, partIndex));
        }
    }

    @Override
    public void onBarStarted(Playlist playlist, int songIndex, int partIndex, int barIndex,
                             int bpm) {
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setCurrentBar(barIndex, bpm));
        }
    }

    @Override
    public void onPlaylistConfigChanged(int songIndex, int partIndex, int barIndex) {
        // Relays the playlist position to clients only while a server exists.
        if (Server.INSTANCE != null) {
            Server.INSTANCE.setPlaylistConfig(songIndex, partIndex, barIndex);
        }
    }

    @Override
    public void onConnectedToServer() {
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            // Controls stay disabled until onDisconnectedFromServer re-enables them.
            ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setControlsEnabled(false));
        }
    }

    @Override
    public void onDisconnectedFromServer(boolean triggeredByClient) {
        // The toast and playlist reset happen only when triggeredByClient is true. Unlike
        // onClientDisconnect, this handler neither calls Client.disconnect nor shows the
        // engagement dialog. Controls are re-enabled in either case.
        if (triggeredByClient) {
            Toast.makeText(ContextSingletons.getInstance(), R.string.client_disconnected, Toast.LENGTH_SHORT).show();
            ContextSingletons.getInstance().metronomeFragment().setPlaylistModeEnabled(false);
            ContextSingletons.getInstance().playlistMetronome().reset();
        }
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setControlsEnabled(true));
        }
    }

    @Override
    public void showOrUpdateChooseServerDialog(List<String> result) {
        final ChooseServerDialogFragment existingFragment = ContextSingletons.getInstance().activity().getFragment(ChooseServerDialogFragment.class);
        // If a server dialog is already attached, its list is replaced on the UI thread. Otherwise
        // a new dialog is shown through a fresh transaction, bound to whatever
        // ClientControlFragment lookup returns, null included.
        if (existingFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(() -> existingFragment.updateList(result));
        } else {
            FragmentTransaction ft = ContextSingletons.getInstance().activity().getSupportFragmentManager().beginTransaction();
            Fragment previous = ContextSingletons.getInstance().activity().getFragment(ChooseServerDialogFragment.class);
            if (previous != null) {
                ft.remove(previous);
            }
            ChooseServerDialogFragment.newInstance(ContextSingletons.getInstance().activity().getFragment(ClientControlFragment.class), result)
                    .show(ft, ChooseServerDialogFragment.class.getCanonicalName());
        }
    }

    @Override
    public void onBpmChanged(int bpm) {
        Log.v(TAG, "Changed Bpm: " + bpm);
        // Runs on the calling thread with no runOnUiThread wrapper.
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            metronomeFragment.setBpm(bpm);
        }
    }

    @Override
    public void onTimeSignatureNotesChanged(int timeSignatureNotes) {
        Log.v(TAG, "Changed TimeSignature notes: " + timeSignatureNotes);
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            metronomeFragment.setTimeSignatureNotes(timeSignatureNotes);
        }
        // Reuses the network push, so clients receive the new signature together with the bpm
        // currently stored in Config.
        onMetronomeConfigChanged();
    }

    @Override
    public void onTimeSignatureBaseChanged(int timeSignatureBase) {
        Log.v(TAG, "Changed TimeSignature Base: " + timeSignatureBase);
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            metronomeFragment.setTimeSignatureBase(timeSignatureBase);
        }
        onMetronomeConfigChanged();
    }

    @Override
    public void onMetronomeStateChanged(boolean running, long nextStartTime, boolean triggeredByClient) {
        if (Server.INSTANCE != null) {
            // The server is told first, along with whether the activity is in playlist mode.
            Server.INSTANCE.setMetronomeRunning(running, nextStartTime, ContextSingletons.getInstance().activity().playlistModeActive);
        }
        // The fragment's running state is set only when triggeredByClient is true or a client
        // exists in a state other than IDLE.
        if (triggeredByClient || (Client.INSTANCE != null && Client.INSTANCE.getState() != ClientState.IDLE)) {
            MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
            if (metronomeFragment != null) {
                ContextSingletons.getInstance().activity().runOnUiThread(() -> metronomeFragment.setMetronomeRunning(running));
            }
        }
        // Focus changes only if a SOUND ticker is in the main or sub list. With no SOUND ticker,
        // starting or stopping leaves audio focus alone.
        if (ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND) != null || ContextSingletons.getInstance().tickerProvider().getSubTicker(TickerType.SOUND) != null) {
            if (running) {
                ContextSingletons.getInstance().activity().requestAudioFocus();
            } else {
                ContextSingletons.getInstance().activity().abandonAudioFocus();
            }
        }
        // The engagement dialog is considered only on a stop with neither a client nor a server
        // present.
        if (!running && Client.INSTANCE == null && Server.INSTANCE == null) {
            showUserEngagementDialog();
        }
    }

    @Override
    public void onSubdivisionsChanged(int subdivisions) {
        Log.v(TAG, "Changed Subdivisions: " + subdivisions);
        MetronomeFragment metronomeFragment = ContextSingletons.getInstance().activity().getFragment(MetronomeFragment.class);
        if (metronomeFragment != null) {
            metronomeFragment.setSubdivisions(subdivisions);
        }
    }

    private void updateServerState() {
        // Shared by the three server-state callbacks below. clientConnected and clientDisconnected
        // ignore the name and refresh the whole server screen.
        final ServerControlFragment serverControlFragment = ContextSingletons.getInstance().activity().getFragment(ServerControlFragment.class);
        if (serverControlFragment != null) {
            ContextSingletons.getInstance().activity().runOnUiThread(serverControlFragment::updateServerState);
        }
    }

    @Override
    public void clientConnected(String clientName) {
        updateServerState();
    }

    @Override
    public void clientDisconnected(String clientName) {
        updateServerState();
    }

    @Override
    public void serverStateChanged() {
        updateServerState();
    }

    @Override
    public void serverStartFailed() {
        // Both server toasts use the Application context, so they need no activity.
        Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.server_start_failed), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void serverStartSuccessful() {
        Toast.makeText(ContextSingletons.getInstance(), ContextSingletons.getInstance().getString(R.string.server_start_successful), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void serverStopped() {
        showUserEngagementDialog();
    }

    private void showUserEngagementDialog() {
        // Every condition must hold: not a supporter, not shutting down, no earlier crash, enough
        // runs since the last showing, and enough uptime since start_time_millis. For example, if
        // the dialog was last shown on run 10 and the minimum startup count were 5, run 15 would
        // be the first eligible run.
        if (!Config.main_is_supporter
                && !Config.main_shutting_down
                && !Config.main_has_crashed_once
                && Config.main_number_of_app_runs >= Config.main_rate_app_dialog_shown_last + Constants.RATE_APP_DIALOG_MIN_STARTUPS
                && SystemClock.uptimeMillis() - Config.start_time_millis > Constants.RATE_APP_DIALOG_MIN_USAGE_TIME_MILLIS) {
            // The current run number is recorded before the dialog is chosen, so the next showing
            // is measured from this run.
            Config.main_rate_app_dialog_shown_last = Config.main_number_of_app_runs;
            BandtronomeActivity activity = ContextSingletons.getInstance().activity();
            // nextFloat lies in [0, 1), so about 70% of showings get the rate dialog and about 30%
            // get the reminder.
            if (new Random().nextFloat() < 0.7f) {
                activity.showRateAppDialog();
            } else {
                activity.showReminderDialog();
            }
            // Stores the updated counter through Config so that it carries into later runs.
            Config.storeUserSettings();
        }
    }
}
