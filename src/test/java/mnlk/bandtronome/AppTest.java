package mnlk.bandtronome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.util.Config;

/**
 * Starts BandtronomeActivity as the app starts, on a fresh install: the process-wide statics
 * (Config, the activity's recreation flags, the server and client) are put back as a new process
 * has them, since they outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Map<Field, Object> FIRST_CONFIG = new HashMap<>();

    static {
        for (Field field : Config.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                FIRST_CONFIG.put(field, copy(get(field)));
            }
        }
    }

    protected ActivityController<BandtronomeActivity> controller;
    protected BandtronomeActivity activity;

    @Before
    public void startApp() throws Exception {
        for (Map.Entry<Field, Object> entry : FIRST_CONFIG.entrySet()) {
            entry.getKey().set(null, copy(entry.getValue()));
        }
        for (String flag : new String[]{"isRecreating", "audioFocusRequested"}) {
            Field field = BandtronomeActivity.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        Server.INSTANCE = null;
        Client.INSTANCE = null;
        controller = Robolectric.buildActivity(BandtronomeActivity.class).setup();
        activity = controller.get();
        // the first run's drawer hints close after two seconds
        idleFor(3000);
    }

    @After
    public void stopApp() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the activity's view with this id, then lets the main thread catch up. */
    protected void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    protected String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Lets the main thread run what other threads post, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
            idle();
        }
    }

    /** Lets the drawers' slides end: they move only while the window is drawn. */
    protected void settleDrawers() {
        idleFor(1000);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        idle();
        window.draw(new Canvas(bitmap));
        idle();
    }

    /** Opens the navigation drawer and taps the section at this position. */
    protected void selectSection(int position) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        settleDrawers();
        ListView sections = (ListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        sections.performItemClick(sections.getChildAt(position), position, position);
        settleDrawers();
    }

    private static Object get(Field field) {
        try {
            field.setAccessible(true);
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        return value instanceof Set ? new HashSet((Set) value) : value;
    }
}
