/*
 * Holds the app-wide shared objects. The Application subclass registers itself in a static field
 * in onCreate, and each other object is built on first request and reused after that. Metronome,
 * PlaylistMetronome and the metronome fragment are all built around the same TickerProvider, and
 * both metronomes share the one Listeners instance. destroy() tears the metronomes down before
 * their provider and drops the fragment, so later getter calls rebuild all of them around a fresh
 * provider. Permission checks use the application context, but permission requests go through the
 * current activity, so setActivity must have run before a request is made.
 */
package mnlk.bandtronome;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.Noise;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.network.ui.ClientControlFragment;
import mnlk.bandtronome.network.ui.ServerControlFragment;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.ui.PlaylistManagerFragment;
import mnlk.bandtronome.ui.AboutFragment;
import mnlk.bandtronome.ui.SupportFragment;
import mnlk.bandtronome.util.Constants;

public class ContextSingletons extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the framework has
     * created the Application.
     */
    private static ContextSingletons INSTANCE;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
    }

    /**
     * Only this read is synchronized. The lazy getters below do a plain null check and then create
     * the object.
     */
    public synchronized static ContextSingletons getInstance() {
        return INSTANCE;
    }

    /**
     * Set by setActivity and cleared by destroy. activity() returns null outside that window, and
     * requestPermission hands that value straight to ActivityCompat.
     */
    private BandtronomeActivity activity;
    private TickerProvider tickerProvider;

    private MetronomeFragment metronomeFragment;
    private PlaylistManagerFragment playlistManagerFragment;
    private ClientControlFragment clientControlFragment;
    private ServerControlFragment serverControlFragment;
    private AboutFragment aboutFragment;
    private SupportFragment supportFragment;

    private PlaylistManager playlistManager;


    private Metronome metronome;
    private PlaylistMetronome playlistMetronome;
    private Listeners listeners;
    private Noise noise;

    /**
     * Listeners is built here, before onCreate. Every later listeners() call therefore returns
     * this same object.
     */
    public ContextSingletons() {
        listeners();
    }

    public BandtronomeActivity activity() {
        return activity;
    }

    public void setActivity(BandtronomeActivity activity) {
        this.activity = activity;
    }

    public MetronomeFragment metronomeFragment() {
        // The fragment captures whichever TickerProvider exists when it is first built, which is
        // why destroy() clears it together with the provider.
        if (metronomeFragment == null) {
            metronomeFragment = MetronomeFragment.newInstance(tickerProvider());
        }
        return metronomeFragment;
    }

    public ClientControlFragment clientControlFragment() {
        if (clientControlFragment == null) {
            clientControlFragment = ClientControlFragment.newInstance();
        }
        return clientControlFragment;
    }

    public ServerControlFragment serverControlFragment() {
        if (serverControlFragment == null) {
            serverControlFragment = ServerControlFragment.newInstance();
        }
        return serverControlFragment;
    }

    public AboutFragment aboutFragment() {
        if (aboutFragment == null) {
            aboutFragment = AboutFragment.newInstance();
        }
        return aboutFragment;
    }

    public PlaylistManagerFragment playlistManagerFragment() {
        if (playlistManagerFragment == null) {
            playlistManagerFragment = PlaylistManagerFragment.newInstance();
        }
        return playlistManagerFragment;
    }

    public SupportFragment supportFragment() {
        if (supportFragment == null) {
            supportFragment = SupportFragment.newInstance();
        }
        return supportFragment;
    }

    public PlaylistManager playlistManager() {
        if (playlistManager == null) {
            playlistManager = new PlaylistManager();
        }
        return playlistManager;
    }

    public TickerProvider tickerProvider() {
        // One provider is shared by metronomeFragment(), metronome() and playlistMetronome(). Each
        // of them picks up the instance current at its own creation.
        if (tickerProvider == null) {
            tickerProvider = new TickerProvider();
        }
        return tickerProvider;
    }


    public Metronome metronome() {
        if (metronome == null) {
            metronome = new Metronome(listeners(), tickerProvider());
        }
        return metronome;
    }

    public PlaylistMetronome playlistMetronome() {
        if (playlistMetronome == null) {
            // The single Listeners object fills both listener parameters.
            playlistMetronome = new PlaylistMetronome(listeners(), listeners(), tickerProvider());
        }
        return playlistMetronome;
    }

    public Listeners listeners() {
        if (listeners == null) {
            listeners = new Listeners();
        }
        return listeners;
    }

    public Noise noise() {
        if (noise == null) {
            noise = new Noise();
        }
        return noise;
    }

    /**
     * Both metronomes are destroyed before the ticker provider they share. The metronome fragment,
     * which listens to that provider, is dropped too. Listeners, noise, the other fragments and the
     * playlist manager are kept. The next metronome() and metronomeFragment() calls build a new
     * metronome and fragment around a new TickerProvider.
     */
    public void destroy() {
        // Going through the getters means a metronome that was never requested is built here and
        // then immediately destroyed.
        metronome().destroy();
        playlistMetronome().destroy();
        tickerProvider().destroy();
        metronome = null;
        playlistMetronome = null;
        tickerProvider = null;
        metronomeFragment = null;
        // From here until setActivity is called again, activity() returns null.
        activity = null;
    }

    public boolean checkPermissionForCamera() {
        return checkPermission(Manifest.permission.CAMERA);
    }

    public void requestPermissionForCamera() {
        requestPermission(Manifest.permission.CAMERA, R.string.misc_camera_permission, Constants.PERMISSION_REQUEST_CODE_CAMERA);
    }

    public boolean checkPermissionForFineLocation() {
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestPermissionForFineLocation() {
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.misc_permission_fine_location, Constants.PERMISSION_REQUEST_CODE_FINE_LOCATION);
    }

    public boolean checkPermission(String permission) {
        // Checked against the Application context, so this works with no activity attached.
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int rationale, int requestCode) {
        // If the system asks for a rationale, only the toast appears and no request is made on
        // this call. For example, requestPermissionForCamera shows the camera rationale string
        // instead of prompting, and the user has to trigger the request again. Otherwise the
        // system dialog opens, and its result comes back to the activity tagged with requestCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity(), permission)) {
            Toast.makeText(this, rationale, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity(), new String[]{permission}, requestCode);
        }
    }
}
