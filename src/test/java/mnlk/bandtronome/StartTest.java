/*
 * Checks the state right after AppTest's first launch: the metronome page is visible, the welcome
 * dialog is showing and the run counter is 1.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.ui.WelcomeDialogFragment;

public class StartTest extends AppTest {
    @Test
    public void freshStartOpensTheMetronomePageWithTheWelcomeDialog() {
        MetronomeFragment metronome = activity.getFragment(MetronomeFragment.class);
        assertNotNull(metronome);
        assertTrue(metronome.isVisible());
        DialogFragment welcome = activity.getFragment(WelcomeDialogFragment.class);
        assertNotNull(welcome);
        assertTrue(welcome.getDialog().isShowing());
        // A fresh install counts this launch as its first run.
        assertEquals(1, mnlk.bandtronome.util.Config.main_number_of_app_runs);
    }
}
