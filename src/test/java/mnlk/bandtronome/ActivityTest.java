/*
 * Activity-level behaviour driven through Robolectric: settings kept across runs, exiting and
 * starting again, drawer navigation, the toolbar's screen-on and theme items, the back key, volume
 * keys and audio focus. Each test starts from AppTest's fresh first run, which shows the welcome
 * dialog. The helpers send touches, menu actions and key presses, then run the main looper, so
 * work the activity posts is done before the assertions read views or Config.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import mnlk.bandtronome.metronome.ui.ChooseTickerDialogFragment;
import mnlk.bandtronome.metronome.ui.MetronomeFragment;
import mnlk.bandtronome.network.ui.ClientControlFragment;
import mnlk.bandtronome.network.ui.ServerControlFragment;
import mnlk.bandtronome.playlist.ui.PlaylistManagerFragment;
import mnlk.bandtronome.ui.AboutFragment;
import mnlk.bandtronome.ui.SupportFragment;
import mnlk.bandtronome.ui.WelcomeDialogFragment;
import mnlk.bandtronome.util.Config;

public class ActivityTest extends AppTest {

    @Test
    public void settingsChangedInTheUiAreRestoredOnTheNextRun() {
        // The first run opens the welcome dialog; it is cancelled before the page is used.
        closeWelcomeDialog();
        // One tap raises the initial 120 bpm to 121.
        tap(R.id.button_metronome_bpm_up);
        // Screen-on starts checked, so this turns it off.
        menu(R.id.menu_metronome_screen_on);
        assertEquals(121, Config.metronome_bpm);

        // Ends the activity as an exit does; since Config is then reset, what the next run shows
        // can only come from what was stored.
        controller.pause().stop().destroy();
        // a new process starts from the initial values
        Config.metronome_bpm = 120;
        Config.main_screen_on = true;
        controller = Robolectric.buildActivity(BandtronomeActivity.class).setup();
        activity = controller.get();
        idle();

        // The first run counted 1 and this new build counts 2; a second run shows no welcome
        // dialog.
        assertEquals(2, Config.main_number_of_app_runs);
        assertNull(activity.getFragment(WelcomeDialogFragment.class));
        // Config holds 120 here, so "121" shows the stored tempo was loaded.
        assertEquals("121", text(R.id.textView_metronome_bpm_value));
        assertFalse(keepsScreenOn());
        assertFalse(activity.getToolbar().getMenu().findItem(R.id.menu_metronome_screen_on).isChecked());
    }

    @Test
    public void exitingAfterLeavingAndComingBackShutsDownAndTheNextRunFollowsTheTickers() {
        closeWelcomeDialog();
        // home and back again: the state is saved, but the activity is not recreated
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        idle();
        // Two back presses in a row: the first only shows the press-back-twice toast, the second
        // finishes.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // The shutdown flag is set and the wake lock is released once the activity is destroyed.
        assertTrue(Config.main_shutting_down);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller = Robolectric.buildActivity(BandtronomeActivity.class).setup();
        activity = controller.get();
        idle();
        assertEquals(2, Config.main_number_of_app_runs);
        // The activity of the second run must still react to ticker changes: unchecking the main
        // text ticker hides the tick view.
        shadowOf(activity).clickMenuItem(R.id.menu_metronome_tickers);
        idle();
        activity.getFragment(ChooseTickerDialogFragment.class).getView()
                .findViewById(R.id.tickers_text_checkbox_main).performClick();
        idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_metronome_tick).getVisibility());
    }

    @Test
    public void drawerSectionsOpenTheirPagesAndSetTheTitle() {
        closeWelcomeDialog();
        // Both arrays are indexed by drawer position, so pages[5] and titles[5] belong to the
        // About section.
        Class<?>[] pages = {MetronomeFragment.class, ServerControlFragment.class, ClientControlFragment.class,
                PlaylistManagerFragment.class, SupportFragment.class, AboutFragment.class};
        int[] titles = {R.string.title_section_metronome, R.string.title_section_server_control,
                R.string.title_section_client_control, R.string.title_section_playlists,
                R.string.title_section_support, R.string.title_section_about};
        // Position 0 comes last, so the metronome page is also reached from another page, not only
        // shown at start.
        for (int position : new int[]{1, 2, 3, 4, 5, 0}) {
            selectSection(position);
            Fragment page = (Fragment) activity.getFragment(pages[position]);
            // The page's class name is the failure message.
            assertTrue(pages[position].getSimpleName(), page != null && page.isVisible());
            assertEquals(activity.getString(titles[position]), title());
        }
    }

    @Test
    public void menuKeepsTheScreenOnAndTogglesTheTheme() {
        closeWelcomeDialog();
        // Screen-on is on by default, both as the window flag and as the checked menu item.
        assertTrue(keepsScreenOn());
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_metronome_screen_on).isChecked());
        menu(R.id.menu_metronome_screen_on);
        assertFalse(keepsScreenOn());
        assertFalse(Config.main_screen_on);
        assertFalse(activity.getToolbar().getMenu().findItem(R.id.menu_metronome_screen_on).isChecked());
        menu(R.id.menu_metronome_screen_on);
        assertTrue(keepsScreenOn());
        assertTrue(Config.main_screen_on);

        // The old instance is kept to tell it from the activity the theme change recreates.
        BandtronomeActivity dark = activity;
        assertEquals(0xFFFFFFFF, iconTint(dark));
        menu(R.id.menu_metronome_toggle_theme);
        // Toggling the theme recreates the activity, so the new instance is fetched from
        // ContextSingletons; the old reference is stale.
        activity = ContextSingletons.getInstance().activity();
        assertNotSame(dark, activity);
        // Lets the recreated activity's drawers settle before the title is read.
        settleDrawers();
        assertEquals(activity.getString(R.string.title_section_metronome), title());
        assertFalse(Config.main_use_dark_theme);
        // The icon tint attribute resolves to a different colour in the other theme.
        assertEquals(0xFF202020, iconTint(activity));
        assertEquals(activity.getString(R.string.metronome_menu_toggle_theme_light),
                String.valueOf(activity.getToolbar().getMenu().findItem(R.id.menu_metronome_toggle_theme).getTitle()));
        // a recreation is no new run
        assertEquals(1, Config.main_number_of_app_runs);
        // The recreated activity shows the metronome page again.
        assertTrue(((Fragment) activity.getFragment(MetronomeFragment.class)).isVisible());
    }

    @Test
    public void backClosesTheDrawerReturnsToTheMetronomeAndExitsOnASecondPress() {
        closeWelcomeDialog();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so only the back press below has to settle.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        key(KeyEvent.KEYCODE_BACK);
        settleDrawers();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer uses up the back press; the activity stays.
        assertFalse(activity.isFinishing());

        // Position 5 is the About page; back from any other page returns to the metronome.
        selectSection(5);
        key(KeyEvent.KEYCODE_BACK);
        settleDrawers();
        assertTrue(((Fragment) activity.getFragment(MetronomeFragment.class)).isVisible());
        assertEquals(activity.getString(R.string.title_section_metronome), title());
        assertFalse(activity.isFinishing());

        key(KeyEvent.KEYCODE_BACK);
        // On the metronome page the first back press only shows a toast.
        assertEquals(activity.getString(R.string.misc_press_back_twice), ShadowToast.getTextOfLatestToast());
        // Waiting 2001 ms lets that press expire, so the next press counts as a first one again.
        idleFor(2001);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        // A second press within the window finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysAdjustTheMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // From volume 5 each key moves one step: up gives 6, two downs give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void losingAudioFocusMutesTheSoundUntilItComesBack() {
        closeWelcomeDialog();
        // Starting the metronome requests audio focus; the shadow keeps that request, whose
        // listener is then called directly.
        click(R.id.toggleButton_metronome_toggle_metronome);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        SeekBar volume = activity.findViewById(R.id.seekBar_metronome_volume);
        // The seek bar shows 100 while Config.main_volume is 1.
        assertEquals(100, volume.getProgress());

        // A transient loss sets the bar to 0 and shows a toast, but Config.main_volume stays 1, so
        // the volume can come back on gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0, volume.getProgress());
        assertEquals(activity.getString(R.string.misc_audio_focus_lost), ShadowToast.getTextOfLatestToast());
        assertEquals(1f, Config.main_volume, 0f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(100, volume.getProgress());

        // a permanent loss brings no gain: the next start asks for focus again and sounds
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0, volume.getProgress());
        // Stop, then start again: the new start requests focus and the volume is back at 100.
        click(R.id.toggleButton_metronome_toggle_metronome);
        click(R.id.toggleButton_metronome_toggle_metronome);
        assertEquals(100, volume.getProgress());
        // Stops the metronome again, so the test ends with it off.
        click(R.id.toggleButton_metronome_toggle_metronome);
    }

    private void closeWelcomeDialog() {
        DialogFragment welcome = activity.getFragment(WelcomeDialogFragment.class);
        welcome.getDialog().findViewById(R.id.welcome_button_cancel).performClick();
        // Lets the dialog's closing and the drawers finish before the page is used.
        settleDrawers();
    }

    /** Presses and lifts a finger on a view with a touch listener, like the bpm buttons. */
    private void tap(int id) {
        View view = activity.findViewById(id);
        // Down and up share one time, so the touch has no hold and counts as a single tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private void menu(int id) {
        Menu menu = activity.getToolbar().getMenu();
        // Runs the item's action as a tap on it would.
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private void key(int keyCode) {
        // A down and an up, as a real key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private String title() {
        return String.valueOf(activity.getToolbar().getTitle());
    }

    private boolean keepsScreenOn() {
        // Tests the single flag bit in the window's attributes.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static int iconTint(BandtronomeActivity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the colour itself rather than a reference to it.
        activity.getTheme().resolveAttribute(R.attr.icon_tint, value, true);
        return value.data;
    }
}
