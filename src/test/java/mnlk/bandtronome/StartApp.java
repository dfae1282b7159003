package mnlk.bandtronome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: runs BandtronomeActivity under Robolectric, writes a picture of its
 * window to target/bandtronome.png and prints the toolbar's title. Run by the README's start
 * command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BandtronomeActivity activity = Robolectric.buildActivity(BandtronomeActivity.class).setup().get();
        // The first run's drawer hints close after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The drawers settle while they are drawn; the title follows once they are closed.
        window.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/bandtronome.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Title: " + activity.getToolbar().getTitle());
    }
}
