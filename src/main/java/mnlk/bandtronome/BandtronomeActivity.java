/*
 * Runs the app's single screen and its whole session, keeping shared state in ContextSingletons
 * and the static Config fields. onCreate restores settings, tickers, drawers and the wake lock,
 * but skips the settings reload, run counting, Bluetooth snapshot and startup dialogs when the
 * static isRecreating flag (set in onSaveInstanceState) shows a recreation; onDestroy likewise
 * does the final shutdown only when not recreating. One audio focus listener mutes the sound
 * tickers on any focus loss and brings back Config.main_volume on gain. onActivityResult sends
 * cancelled Bluetooth requests to the network control fragments, picked document URIs to the
 * playlist importer or exporter, and every result that does not return early to the support
 * fragment's iabHelper. Fragments are found by their canonical class name, the same tag the dialog
 * helpers show them under.
 */
package mnlk.bandtronome;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import mnlk.bandtronome.metronome.ticker.GeneratedSoundTicker;
import mnlk.bandtronome.metronome.ticker.MainTicker;
import mnlk.bandtronome.metronome.ticker.SubTicker;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.network.ui.ClientControlFragment;
import mnlk.bandtronome.network.ui.ServerControlFragment;
import mnlk.bandtronome.playlist.exporter.FileExporter;
import mnlk.bandtronome.playlist.importer.FileImporter;
import mnlk.bandtronome.ui.FabricDialogFragment;
import mnlk.bandtronome.ui.NavigationDrawerFragment;
import mnlk.bandtronome.ui.PlaylistDrawerFragment;
import mnlk.bandtronome.ui.RateAppDialogFragment;
import mnlk.bandtronome.ui.ReminderDialogFragment;
import mnlk.bandtronome.ui.SupportFragment;
import mnlk.bandtronome.ui.WelcomeDialogFragment;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.UncaughtExceptionHandler;

import org.json.JSONException;

public class BandtronomeActivity extends AppCompatActivity {
    private static final String TAG = BandtronomeActivity.class.getName();
    /**
     * Set by setPlaylistModeEnabled, written to the saved state bundle, and read back both in
     * onCreate and in onRestoreInstanceState, so it survives recreation.
     */
    public boolean playlistModeActive = false;
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Package-private, unlike the navigation drawer field; it is set up in onCreate and destroyed
     * and nulled only on a final onDestroy.
     */
    PlaylistDrawerFragment playlistDrawerFragment;
    /**
     * Filled by onSectionAttached and pushed to the action bar by restoreActionBar whenever the
     * options menu is rebuilt with the navigation drawer closed.
     */
    private CharSequence title;
    private Toolbar toolbar;
    /**
     * Stays null if the power service is unavailable; acquireWakeLock only creates a lock while
     * this field is still null.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Armed by the first back press on the metronome page and cleared by a delayed task 2000 ms
     * later, so only a second press within that window exits.
     */
    private boolean mayExit = false;
    private AudioManager audioManager;
    /**
     * These flags are static so they survive activity recreation. isRecreating is set in
     * onSaveInstanceState, read in onCreate and onDestroy, and cleared at the end of onCreate and
     * in onResume, since a saved state is not followed by a recreation when the user comes back.
     */
    private static boolean audioFocusRequested = false;
    private static boolean isRecreating = false;

    /**
     * Every AudioManager focus-loss code is negative, so transient, duck and permanent losses all
     * mute. On gain, or when a later request is granted, the volume comes back from
     * Config.main_volume; savedVolume only marks that a loss is pending, and -1 means there is
     * nothing to restore. A permanent loss brings no gain, so focus has to be requested again.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        if (focusChange < 0) {
            //focus lost
            this.savedVolume = Config.main_volume;
            setVolume(0f);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioFocusRequested = false;
            }
            Toast.makeText(this, R.string.misc_audio_focus_lost, Toast.LENGTH_SHORT).show();
        } else {
            //focus gained
            if (this.savedVolume != -1) {
                setVolume(Config.main_volume);
                this.savedVolume = -1;
            }
        }
    };

    /**
     * Sets the given volume on the SOUND main and sub tickers, when present, and only if they are
     * GeneratedSoundTicker or WavTicker. It then moves the metronome fragment's volume control to
     * the same value through the call that skips its listeners. Config.main_volume is not written
     * here, which is why the focus listener can read the level back from it after muting to 0.
     */
    private void setVolume(float value) {
        MainTicker mainTicker = ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.SOUND);
        SubTicker subTicker = ContextSingletons.getInstance().tickerProvider().getSubTicker(TickerType.SOUND);
        if (mainTicker != null) {
            if (mainTicker instanceof GeneratedSoundTicker) {
                ((GeneratedSoundTicker) mainTicker).setVolume(value);
            } else if (mainTicker instanceof WavTicker) {
                ((WavTicker) mainTicker).setVolume(value);
            }
        }
        if (subTicker != null) {
            if (subTicker instanceof GeneratedSoundTicker) {
                ((GeneratedSoundTicker) subTicker).setVolume(value);
            } else if (subTicker instanceof WavTicker) {
                ((WavTicker) subTicker).setVolume(value);
            }
        }
        ContextSingletons.getInstance().metronomeFragment().setVolumeWithoutListeners(value);
    }

    /**
     * As a field it starts at 0, not -1, so the first AUDIOFOCUS_GAIN this instance gets,
     * including the one requestAudioFocus sends itself on a granted request, also applies
     * Config.main_volume.
     */
    private float savedVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        ContextSingletons.getInstance().setActivity(this);
        // settings are only loaded on a fresh start, not when the activity is recreated
        if (!isRecreating) {
            // On a recreation this reload is skipped, so the in-memory Config wins; switchTheme
            // relies on this, because its flipped dark theme flag is read only from memory by the
            // setTheme call below.
            Config.restoreUserSettings();
            // These are needed to check whether the app is currently shutting down and to track the usage time
            Config.main_shutting_down = false;
            // The run count is persisted by storeUserSettings at the end of onCreate;
            // showStartupDialogs shows the welcome dialog only when this count is exactly 1.
            Config.main_number_of_app_runs++;
            Config.start_time_millis = SystemClock.uptimeMillis();
            Config.gui_scale = this.getResources().getDisplayMetrics().density;

            Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The handler is only wrapped when the current default is not already the app's own
            // UncaughtExceptionHandler, so a second fresh onCreate in the same process does not
            // wrap the app's handler inside another one.
            if (!(oldHandler instanceof UncaughtExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
                        oldHandler));
            }
        }
        // The theme has to be applied before super.onCreate and setContentView inflate any views,
        // or the chosen theme would not reach them.
        setTheme(Config.main_use_dark_theme ? R.style.AppThemeDark : R.style.AppThemeLight);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            playlistModeActive = savedInstanceState.getBoolean("playlistModeActive", false);
        }
        //get icon_tint color
        TypedValue typedValue = new TypedValue();
        // Reads the icon_tint attribute of the theme chosen above, so Config.main_icon_tint
        // changes after a theme switch and recreation.
        BandtronomeActivity.this.getTheme().resolveAttribute(R.attr.icon_tint, typedValue, true);
        Config.main_icon_tint = typedValue.data;

        // Runs before setContentView, so the tickers saved in Config are registered through the
        // listeners before the layout and its fragments are built.
        restoreTickers();

        // initialize the playlist manager before the layout is set up
        ContextSingletons.getInstance().playlistManager();

        setContentView(R.layout.activity_bandtronome);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A page restored inside super.onCreate has already set its section's title.
        if (title == null) {
            title = getTitle();
        }

        // Set up the drawer.
        navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        playlistDrawerFragment = (PlaylistDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.playlist_drawer);
        // Both drawers share the drawer_layout view; the playlist drawer is the one
        // togglePlaylistDrawer opens from the right edge.
        playlistDrawerFragment.setUp(R.id.playlist_drawer,
                findViewById(R.id.drawer_layout));

        navigationDrawerFragment
                .setUp(R.id.navigation_drawer,
                        findViewById(R.id.drawer_layout));


        // Each instance takes a new lock, which its own onDestroy releases.
        acquireWakeLock();

        // allow networking operations on the main thread
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The state is recorded on a fresh start only, so a Bluetooth the app has turned on is not
        // taken for the start state. restoreNetworkStates uses it at final exit to switch
        // Bluetooth off again if it was off at start.
        if (!isRecreating) {
            rememberNetworkStates();
        }

        // show dialogs only on a fresh start, not when the activity is recreated
        if (!isRecreating) {
            showStartupDialogs();
        }
        // Cleared here so that a later onDestroy of this instance counts as a final exit unless
        // onSaveInstanceState sets the flag again.
        isRecreating = false;
        // Persists the counters and start time set above on a fresh start, and the theme flag
        // after a switchTheme recreation.
        Config.storeUserSettings();
    }

    public void activateFabric() {
        Log.d(TAG, "Activating Crashlytics");

    }

    public void showFabricOptInDialog() {
        Log.d(TAG, "Showing Fabric Dialog");
        // Any existing dialog with the same tag is removed in the same transaction that shows the
        // new one, so at most one instance stays on screen.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragment(FabricDialogFragment.class);
        if (prev != null) {
            ft.remove(prev);
        }
        FabricDialogFragment fabricDialog = FabricDialogFragment.newInstance();
        fabricDialog.show(ft, FabricDialogFragment.class.getCanonicalName());
    }

    public void requestAudioFocus() {
        // The static flag stops repeated requests while focus is held or pending;
        // abandonAudioFocus and a permanent loss clear it again.
        if (audioManager != null && !audioFocusRequested) {
            Log.d(TAG, "Request audio focus");
            BandtronomeActivity.audioFocusRequested = true;
            int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // the app could not gain focus. It may still continue, but we should
                // warn the user.
                Toast.makeText(this, R.string.misc_audio_focus_not_granted, Toast.LENGTH_SHORT).show();
            } else {
                // A granted request calls the listener by hand with a gain, so a volume muted by
                // an earlier loss is restored right away.
                audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            }
        }
    }

    public void abandonAudioFocus() {
        if (audioManager != null) {
            Log.d(TAG, "Abandon audio focus");
            BandtronomeActivity.audioFocusRequested = false;
            // The same listener object must be passed here as to requestAudioFocus, or the system
            // would not match the two calls.
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
    }

    private void rememberNetworkStates() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Any state other than STATE_OFF, including turning on or turning off, is stored as
            // on; without an adapter the previous value in Config is kept.
            Config.startup_bluetooth_state = bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF;
        }
    }

    private void restoreNetworkStates() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            // Bluetooth is disabled only when it is not off now and was recorded as off at start;
            // if it was on at start it is left as it is.
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
                if (!Config.startup_bluetooth_state) {
                    // bluetooth was turned off before --> turn it off again
                    bluetoothAdapter.disable();
                }
            }
        }
    }

    private void showStartupDialogs() {
        if (Config.main_number_of_app_runs == 1) {
            showWelcomeDialog();
        }
    }

    /**
     * reloads the tickers that have been used last time
     */
    private void restoreTickers() {
        for (TickerType t : Config.main_active_maintickers) {
            ContextSingletons.getInstance().listeners().onTickerAdded(t, true);
        }
        for (TickerType t : Config.main_active_subtickers) {
            ContextSingletons.getInstance().listeners().onTickerAdded(t, false);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void acquireWakeLock() {
        if (wakeLock == null) {
            Log.d(TAG, "Acquiring WakeLock");
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                // The lock times out on its own after 720 * 1000 ms, twelve minutes, even if
                // onDestroy never releases it.
                wakeLock.acquire(720 * 1000);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playlists are saved on every stop, not only on exit, so they are on disk even if the
        // process is later ended without onDestroy.
        ContextSingletons.getInstance().playlistManager().save();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Also clears the static audioFocusRequested flag, so the instance created by a recreation
        // can request focus again.
        abandonAudioFocus();
        // Each instance releases its own lock, since a recreated one acquires a new lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // update the time the app has been used (in milliseconds)
        if (!isRecreating) {
            // Adds this session's uptime to the stored total only on a final exit; for example a
            // start at 10,000 ms and a destroy at 70,000 ms add 60,000 ms.
            Config.main_time_app_used += (SystemClock.uptimeMillis() - Config.start_time_millis);
            Config.main_shutting_down = true;
            Config.storeUserSettings();

            ContextSingletons.getInstance().playlistManager().save();
            // Final exit order: persist settings and playlists, close client and server, switch
            // Bluetooth back off if it was off at start, then tear down the drawer and the shared
            // singletons.
            Client.disconnect(false);
            Server.shutdown();
            restoreNetworkStates();

            playlistDrawerFragment.destroy();
            playlistDrawerFragment = null;
            ContextSingletons.getInstance().destroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The noise component is stopped on every pause and started again in onResume, so it only
        // runs while the activity is in the foreground.
        ContextSingletons.getInstance().noise().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        isRecreating = false;
        ContextSingletons.getInstance().noise().start();
    }

    public String getVersionName() {
        // An empty string is returned when the package lookup fails.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    @SuppressWarnings("SameParameterValue")
    public void onSectionAttached(int number) {
        // Numbers 1 to 6 each choose a section title; any other number leaves the current title
        // unchanged.
        switch (number) {
            case 1:
                title = getString(R.string.title_section_metronome);
                break;
            case 2:
                title = getString(R.string.title_section_server_control);
                break;
            case 3:
                title = getString(R.string.title_section_client_control);
                break;
            case 4:
                title = getString(R.string.title_section_playlists);
                break;
            case 5:
                title = getString(R.string.title_section_support);
                break;
            case 6:
                title = getString(R.string.title_section_about);
                break;
        }
    }

    private void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is emptied on each build, and the title is only set while the navigation drawer
        // is closed, so the drawer keeps control of the action bar while it is open.
        menu.clear();
        if (!navigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and after any saved state has been restored, applying the stored
        // non-playlist tempo to the shared metronome.
        ContextSingletons.getInstance().metronome().setBpm(Config.metronome_bpm);
    }

    public void setPlaylistModeEnabled(boolean enabled) {
        playlistModeActive = enabled;
        MetronomeFragment fragment = getFragment(MetronomeFragment.class);
        if (fragment != null) {
            // The fragment update goes through runOnUiThread, so this method can be called from a
            // thread other than the UI thread.
            runOnUiThread(() -> fragment.setPlaylistModeEnabled(enabled));
        }
        if (!enabled) {
            // Leaving playlist mode resets the playlist metronome, deselects every playlist entry
            // and puts back the tempo and time signature stored in Config.
            ContextSingletons.getInstance().playlistMetronome().reset();
            ContextSingletons.getInstance().listeners().onMetronomeConfigChanged();
            playlistDrawerFragment.deselectAll();
            ContextSingletons.getInstance().metronome().setBpm(Config.metronome_bpm);
            ContextSingletons.getInstance().metronome().setTimeSignatureNotes(Config.metronome_time_signature_notes);
            ContextSingletons.getInstance().metronome().setTimeSignatureBase(Config.metronome_time_signature_base);
        }
    }

    @Override
    public void onBackPressed() {
        if (navigationDrawerFragment.isDrawerOpen()) {
            navigationDrawerFragment.closeDrawer();
        } else {
            // on the metronome view
            // handle double tap to exit
            MetronomeFragment metronomeFragment = getFragment(MetronomeFragment.class);
            // The double press to exit only applies while the metronome fragment is visible; from
            // any other page back selects drawer item 0 instead.
            if (metronomeFragment != null && metronomeFragment.isVisible()) {
                if (mayExit) {
                    super.onBackPressed();
                } else {
                    mayExit = true;
                    Toast.makeText(this, getString(R.string.misc_press_back_twice), Toast.LENGTH_SHORT).show();

                    // The Handler is created on the thread handling the key press, and its task
                    // disarms mayExit after 2000 ms.
                    new Handler().postDelayed(() -> mayExit = false, 2000);
                }
            } else {
                // on another fragment other than the metronome view
                // --> go to metronome view
                navigationDrawerFragment.selectItem(0);
            }
        }
    }

    public void togglePlaylistDrawer() {
        if (playlistDrawerFragment.isDrawerOpen()) {
            playlistDrawerFragment.closeDrawer();
        } else {
            playlistDrawerFragment.drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    public void showSupportPage() {
        // Selects drawer item at position 4.
        navigationDrawerFragment.selectItem(4);
    }

    public void showReminderDialog() {
        Log.d(TAG, "Showing Reminder Dialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragment(ReminderDialogFragment.class);
        if (prev != null) {
            ft.remove(prev);
        }
        ReminderDialogFragment reminderDialog = ReminderDialogFragment.newInstance();
        reminderDialog.show(ft, ReminderDialogFragment.class.getCanonicalName());
    }

    public void showRateAppDialog() {
        Log.d(TAG, "Showing Rate App Dialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragment(RateAppDialogFragment.class);
        if (prev != null) {
            ft.remove(prev);
        }
        RateAppDialogFragment rateDialog = RateAppDialogFragment.newInstance();
        rateDialog.show(ft, RateAppDialogFragment.class.getCanonicalName());
    }

    private void showWelcomeDialog() {
        Log.d(TAG, "Showing Welcome Dialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getFragment(WelcomeDialogFragment.class);
        if (prev != null) {
            ft.remove(prev);
        }
        WelcomeDialogFragment welcomeDialog = WelcomeDialogFragment.newInstance();
        welcomeDialog.show(ft, WelcomeDialogFragment.class.getCanonicalName());
    }

    <FT> FT getFragment(Class<FT> clazz) {
        // Unchecked cast: the caller's class decides the type, and null comes back when no
        // fragment has that tag. Only fragments added with their canonical class name as tag, as
        // the dialog helpers here do, are found.
        return (FT) getSupportFragmentManager().findFragmentByTag(clazz.getCanonicalName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        outState.putBoolean("restart", true);
        outState.putBoolean("playlistModeActive", playlistModeActive);
        // Marks the coming onDestroy and onCreate as a recreation, which skips the shutdown and
        // startup work; onResume and the end of onCreate clear it again.
        isRecreating = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        Log.d(TAG, "onRestoreInstanceState");
        // The same value was already read in onCreate; reading it again here keeps the field
        // matching the bundle after onCreate.
        playlistModeActive = savedInstanceState.getBoolean("playlistModeActive");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // bluetooth enable request for the server
        if (requestCode == 1234 && resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "Bluetooth server dialog canceled");
            ServerControlFragment fragment = getFragment(ServerControlFragment.class);
            if (fragment != null) fragment.resetServer();
            return;
        }
        // bluetooth enable request for the client
        if (requestCode == 1235 && resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "Bluetooth client dialog canceled");
            ClientControlFragment fragment = getFragment(ClientControlFragment.class);
            if (fragment != null) fragment.resetClient();
            return;
        }
        // playlist file to import
        if (requestCode == Constants.ACTIVITY_RESULT_READ_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            Log.i(TAG, "Uri: " + uri);
            try {
                FileImporter importer = new FileImporter(ContextSingletons.getInstance().playlistManager());
                importer.importFile(uri);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.playlist_import_error, e), Toast.LENGTH_SHORT).show();
            }
        }
        // playlist file to export
        if (requestCode == Constants.ACTIVITY_RESULT_WRITE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            Log.i(TAG, "Uri: " + uri);
            try {
                FileExporter exporter = new FileExporter(ContextSingletons.getInstance().playlistManager());
                exporter.exportFile(uri);
            } catch (IOException | JSONException e) {
                Toast.makeText(this, getString(R.string.playlist_export_error, e), Toast.LENGTH_SHORT).show();
            }
        }
        // Results that did not return early above, including import and export results, are
        // offered to the support fragment's iabHelper; if there is no such fragment or it does not
        // handle the result, the base class gets it.
        SupportFragment fragment = getFragment(SupportFragment.class);
        if (fragment != null && fragment.iabHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void performFileSearch() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Filter to only show results that can be "opened", such as a file.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Filter to show all possible file types.
        intent.setType("*/*");
        // Started through the activity stored in ContextSingletons, which onCreate sets to the
        // current instance; the picked URI comes back in onActivityResult under
        // ACTIVITY_RESULT_READ_REQUEST.
        ContextSingletons.getInstance().activity().startActivityForResult(intent, Constants.ACTIVITY_RESULT_READ_REQUEST);
    }

    public void createFile(String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Create a file with the requested MIME type.
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        // The created document's URI comes back in onActivityResult under
        // ACTIVITY_RESULT_WRITE_REQUEST, where the exporter writes the playlists to it.
        ContextSingletons.getInstance().activity().startActivityForResult(intent, Constants.ACTIVITY_RESULT_WRITE_REQUEST);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys change the system music stream, the same stream audio focus is
                // requested for, and return true so the default key handling does not run.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                // Any key other than volume up, volume down and back reports false without calling
                // super.onKeyDown.
                retValue = false;
        }
        return retValue;
    }

    public void showDialog(Dialog dialog) {
        // A dialog is not shown while the activity is finishing, so it is not attached to a window
        // that is going away.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    public void switchTheme() {
        //switch themes
        Config.main_use_dark_theme = !Config.main_use_dark_theme;
        // Focus is given up before recreate, whose onDestroy will abandon it once more, so the new
        // instance starts without holding focus.
        abandonAudioFocus();
        recreate();
        // The playlist manager is shared through ContextSingletons and survives the recreation, so
        // its listener list is emptied here.
        ContextSingletons.getInstance().playlistManager().listeners.clear();
    }

    public void rateApp() {
        try {
            // If no app can handle the first address, the ActivityNotFoundException triggers a
            // second try with the web address for the same package id.
            startActivity(rateIntentForUrl("market://details"));
        } catch (ActivityNotFoundException e) {
            startActivity(rateIntentForUrl("https://play.google.com/store/apps/details"));
        }
    }

    private Intent rateIntentForUrl(String url) {
        // The address is built as the given base plus "?id=" and this app's package name.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", url, getPackageName())));
        // NO_HISTORY keeps the opened page out of the back stack; NEW_DOCUMENT on Lollipop and
        // later, or CLEAR_WHEN_TASK_RESET on older versions, keeps it apart from this app's task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    public String getUsageTime() {
        int minutes = getMinutes();
        // Example: 135 minutes gives 2 hours and 15 minutes for the hours format, while 45 minutes
        // gives 0 hours and uses the minutes-only string.
        int hours = minutes / 60;
        if (hours == 0) {
            return getString(R.string.about_usage_minutes, minutes);
        }
        minutes %= 60;
        return getString(R.string.about_usage_hours_minutes, hours, minutes);
    }

    public int getMinutes() {
        // Adds this session's uptime to the stored total and divides by 60,000 ms; for example
        // 150,000 ms gives 2 minutes. The division is on integer values, so the result is already
        // whole before Math.floor.
        return (int) Math.floor(((SystemClock.uptimeMillis() - Config.start_time_millis + Config.main_time_app_used) / (1000 * 60)));
    }


}
