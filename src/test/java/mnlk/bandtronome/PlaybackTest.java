/*
 * Drives the main activity through Robolectric to check playlist playback. Songs and playlists are
 * built directly in the shared PlaylistManager and chosen through the right drawer. The playlist
 * metronome is then started, and its tick thread's looper is run beat by beat. After each step the
 * test checks the four song and part labels, the bar counter, and the bpm and time signature
 * written to Config. The text ticker is removed before each test, so beat timing depends only on
 * Robolectric's clock.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.playlist.Bar;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.util.Config;

/** Playing a playlist or a song picked in the right drawer. */
public class PlaybackTest extends AppTest {

    /**
     * Runs before each test; the text ticker is removed once with each flag value, so it is gone
     * whichever case the flag selects.
     */
    @Before
    public void turnOffTheTextTicker() {
        // Its "+" waits with SystemClock.sleep on the ticker threads, which moves Robolectric's
        // clock at random; here the beats are counted by that clock.
        ContextSingletons.getInstance().listeners().onTickerRemoved(TickerType.TEXT, true);
        ContextSingletons.getInstance().listeners().onTickerRemoved(TickerType.TEXT, false);
    }

    @Test(timeout = 120000)
    public void playlistPlaysBarByBarThenStopsAndGoesBackToFreeMode() throws Exception {
        // One has part A (a two-beat bar at 100 bpm, then a three-beat bar at 120) and part B (one
        // two-beat bar at 150); Two has only part C, one two-beat bar at 60.
        Song one = song("One", part("A", new Bar(100, 2, 4), new Bar(120, 3, 4)), part("B", new Bar(150, 2, 4)));
        Song two = song("Two", part("C", new Bar(60, 2, 4)));
        // An empty playlist exists so that picking it can be shown to raise a toast and leave free
        // mode as it was.
        manager().createPlaylist("Empty");
        manager().createPlaylist("Set").songs.addAll(Arrays.asList(one, two));
        // drawer rows: Playlists, Empty, Set, Songs, One, Two
        pickInDrawer(1);
        assertEquals("The playlist Empty is empty.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.playlistModeActive);

        // Row 2 is Set: picking it enters playlist mode at One's first part, whose first bar sets
        // 100 bpm.
        pickInDrawer(2);
        assertTrue(activity.playlistModeActive);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.metronome_playlist_button_free_mode).getVisibility());
        assertShown("One", "Two", "1 * A", "1 * B");
        assertEquals(100, Config.metronome_bpm);
        click(R.id.metronome_playlist_next_songpart);
        // On One's last part, the next-part label is empty rather than naming Two's first part.
        assertShown("One", "Two", "1 * B", "");
        assertEquals(150, Config.metronome_bpm);
        // Back one part and then forward one song lands on Two, the last song, so the next-song
        // label is empty.
        click(R.id.metronome_playlist_prev_songpart);
        click(R.id.metronome_playlist_next_song);
        assertShown("Two", "", "1 * C", "");
        assertEquals(60, Config.metronome_bpm);
        // The previous song starts again at its first part, A, not at B where One was left.
        click(R.id.metronome_playlist_prev_song);
        assertShown("One", "Two", "1 * A", "1 * B");

        click(R.id.toggleButton_metronome_toggle_metronome);
        assertTrue(playlistMetronome().running);
        // While playing, song navigation is disabled; only the next-song button is checked here.
        assertFalse(activity.findViewById(R.id.metronome_playlist_next_song).isEnabled());
        beats(2);
        assertEquals("2/2", text(R.id.playlist_control_text_current_bar));
        assertEquals(120, Config.metronome_bpm);
        assertEquals(3, Config.metronome_time_signature_notes);
        beats(3);
        assertShown("One", "Two", "1 * B", "");
        assertEquals(150, Config.metronome_bpm);
        beats(2);
        assertShown("Two", "", "1 * C", "");
        assertEquals(60, Config.metronome_bpm);
        beats(1); // the last beat ends it and goes back to the start
        assertFalse(playlistMetronome().running);
        assertFalse(((CompoundButton) activity.findViewById(R.id.toggleButton_metronome_toggle_metronome)).isChecked());
        assertShown("One", "Two", "1 * A", "1 * B");

        // The free-mode button leaves playlist mode and hides itself.
        click(R.id.metronome_playlist_button_free_mode);
        assertFalse(activity.playlistModeActive);
        assertEquals(View.GONE, activity.findViewById(R.id.metronome_playlist_button_free_mode).getVisibility());

        // Row 5 is Two under Songs; picking a lone song also enters playlist mode, with that song
        // only.
        pickInDrawer(5); // a song alone
        assertTrue(activity.playlistModeActive);
        assertShown("Two", "", "1 * C", "");
    }

    @Test(timeout = 120000)
    public void nextFirstBeatIsTimedFromTheBarPlaying() throws Exception {
        manager().createPlaylist("Set").songs.add(song("Tune", part("A", new Bar(120, 3, 4), new Bar(120, 2, 4))));
        pickInDrawer(1);
        // The clock moves here only through idleFor calls, so the expected clocks are offsets from
        // this start reading.
        long start = SystemClock.uptimeMillis();
        click(R.id.toggleButton_metronome_toggle_metronome);
        // beats(0) runs only the beat already due, without moving the clock.
        beats(0);
        // beat 1 of a three-beat bar (500 ms a beat) followed by a two-beat one
        assertEquals(start + 1500, playlistMetronome().getNextFirstTickClock());
        // Three beats of 500 ms each bring the clock to start + 1500, where the second bar begins.
        beats(3);
        // beat 1 of the part's last bar
        assertEquals(start + 2500, playlistMetronome().getNextFirstTickClock());
    }

    @Test(timeout = 120000)
    public void aLastBarOfOneBeatEndsThePlaylist() throws Exception {
        // A two-beat bar, then a one-beat bar: that single beat is also the playlist's last and
        // must still stop playback, with the counter back on the first of two bars.
        manager().createPlaylist("Set").songs.add(song("Tune", part("A", new Bar(120, 2, 4), new Bar(120, 1, 4))));
        pickInDrawer(1);
        click(R.id.toggleButton_metronome_toggle_metronome);
        beats(2);
        assertFalse(playlistMetronome().running);
        assertEquals("1/2", text(R.id.playlist_control_text_current_bar));
    }

    // --- helpers ---

    private static PlaylistManager manager() {
        return ContextSingletons.getInstance().playlistManager();
    }

    private static PlaylistMetronome playlistMetronome() {
        return ContextSingletons.getInstance().playlistMetronome();
    }

    /**
     * Clears any bars the new SongPart holds before adding each given bar once, so the part holds
     * exactly the bars passed, in order.
     */
    private static SongPart part(String name, Bar... bars) {
        SongPart part = new SongPart();
        part.setName(name);
        part.bars.clear();
        for (Bar bar : bars) {
            part.addBar(bar, 1);
        }
        return part;
    }

    /**
     * Adds the parts in order and registers the song in the manager's list, which is why it also
     * shows under Songs in the drawer.
     */
    private static Song song(String name, SongPart... parts) {
        Song song = new Song();
        song.setName(name);
        for (SongPart part : parts) {
            song.addPart(part);
        }
        manager().songs.add(song);
        return song;
    }

    /**
     * Back on the metronome page (which refreshes the drawer), opens the right drawer from the menu
     * and picks a row.
     */
    private void pickInDrawer(int row) {
        // Row 0 of the left navigation list is the metronome page.
        ListView navigation = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        navigation.performItemClick(navigation.getChildAt(0), 0, 0);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_metronome_playlists);
        // Opening the drawer takes simulated time; idle() alone runs only work that is already
        // due.
        idleFor(50);
        assertTrue(activity.playlistDrawerFragment.isDrawerOpen());
        ListView drawer = (ListView) activity.playlistDrawerFragment.getView();
        // performItemClick takes the row view, its position and its id; the position is passed as
        // the id.
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        idle();
    }

    /** Lets a beat already due, then the given number of beats, fall one by one on the tick thread. */
    private void beats(int count) throws Exception {
        // tickHandler is private to Metronome, so it is read by reflection from the shared
        // playlist metronome each time it is needed.
        Field tickHandler = Metronome.class.getDeclaredField("tickHandler");
        tickHandler.setAccessible(true);
        // Drains the tick thread's looper first, then the main looper, so any work the beat posts
        // there also runs.
        shadowOf(((Handler) tickHandler.get(playlistMetronome())).getLooper()).idle();
        idle();
        for (int i = 0; i < count; i++) {
            // Each step waits one beat length read at that moment, so a bar with a new bpm is
            // waited out at its own tempo.
            idleFor(playlistMetronome().tickDurationMillis);
            shadowOf(((Handler) tickHandler.get(playlistMetronome())).getLooper()).idle();
            idle();
        }
    }

    private void assertShown(String song, String nextSong, String part, String nextPart) {
        assertEquals(Arrays.asList(song, nextSong, part, nextPart), Arrays.asList(
                text(R.id.playlist_control_text_current_song), text(R.id.playlist_control_text_next_song),
                text(R.id.playlist_control_text_current_songpart), text(R.id.playlist_control_text_next_songpart)));
    }
}
