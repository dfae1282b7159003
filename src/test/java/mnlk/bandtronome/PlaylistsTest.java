/*
 * Drives the activity's playlists page through Robolectric. Each test seeds the shared
 * PlaylistManager directly and opens the page from the left navigation drawer. It then clicks list
 * rows, row buttons and the dialogs they open, and asserts on both the model objects and the rows
 * shown. Other tests cover export and import through answered document-picker intents, saving on
 * stop, reading older file formats, and activity recreation. Process death is imitated by nulling
 * ContextSingletons' instance fields before building a new activity. Nearly every action is
 * followed by settle(), because rows are looked up by position and need a fresh layout.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mnlk.bandtronome.playlist.Bar;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.PlaylistManager;
import mnlk.bandtronome.playlist.Repeatable;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.playlist.ui.ChooseSongDialogFragment;
import mnlk.bandtronome.playlist.ui.ChooseSongPartDialogFragment;
import mnlk.bandtronome.playlist.ui.EditSongPartDialogFragment;
import mnlk.bandtronome.playlist.ui.PlaylistManagerFragment;
import mnlk.bandtronome.metronome.ui.ChooseSubdivisionDialogFragment;
import mnlk.bandtronome.metronome.ui.ChooseTimeSignatureDialogFragment;
import mnlk.bandtronome.ui.ChooseNumberDialogFragment;
import mnlk.bandtronome.util.Constants;

/** The playlists page (playlists and songs tabs), export and import, and saving across restarts. */
public class PlaylistsTest extends AppTest {

    @Test
    public void playlistsTabCreatesRenamesFillsAndDeletesAPlaylist() {
        // Two songs give the add-song chooser rows to pick; the picks below show that Intro is row
        // 0 and Ballad is row 1.
        manager().addSong("Intro", "Part");
        manager().addSong("Ballad", "Part");
        ExpandableListView lists = openPage(R.id.playlist_list_playlists);

        clickGroup(lists, 0); // the "new playlist" row
        AlertDialog dialog = latestAlert();
        // Confirming an empty name raises a toast and keeps the dialog open, and the same dialog
        // is then reused to type the name.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        typeAndOk(dialog, "Gig");
        // The new playlist is held as an object so that the later rename can be checked on it.
        Playlist gig = manager().playlists.get(0);
        assertEquals("Gig", text(groupRow(lists, 0), R.id.lblListHeader));

        // Tapping the header's label opens a rename dialog for that playlist.
        clickIn(groupRow(lists, 0), R.id.lblListHeader);
        typeAndOk(latestAlert(), "Friday gig");
        assertEquals("Friday gig", gig.name);

        expand(lists, 0); // only the "add song" row so far
        // Picks chooser row 1 and then row 0, so the songs arrive as Ballad, then Intro.
        addSong(lists, 1);
        addSong(lists, 0);
        assertEquals("[Ballad, Intro]", gig.songs.toString());
        // Child rows number their songs from 1.
        assertEquals("2. Intro", text(childRow(lists, 0, 1), R.id.list_item_text));
        // Down on row 0, then up on row 1, each swap neighbours, restoring the order.
        clickIn(childRow(lists, 0, 0), R.id.indicator_down);
        assertEquals("[Intro, Ballad]", gig.songs.toString());
        clickIn(childRow(lists, 0, 1), R.id.indicator_up);
        assertEquals("[Ballad, Intro]", gig.songs.toString());
        clickIn(childRow(lists, 0, 0), R.id.indicator_remove);
        assertEquals("[Intro]", gig.songs.toString());

        // Deleting a playlist asks for confirmation before anything is removed.
        clickIn(groupRow(lists, 0), R.id.indicator_remove);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager().playlists.isEmpty());
    }

    @Test
    public void songsTabCreatesASongAndArrangesItsParts() {
        ExpandableListView songs = openPage(R.id.playlist_list_songs);

        clickGroup(songs, 0); // the "new song" row
        AlertDialog dialog = latestAlert();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Enter a song name", ShadowToast.getTextOfLatestToast());
        // A new song starts with one part named "Song part".
        typeAndOk(dialog, "Tune");
        Song tune = manager().songs.get(0);
        assertEquals("[Song part]", partNames(tune));

        clickIn(groupRow(songs, 0), R.id.lblListHeader);
        typeAndOk(latestAlert(), "Tune 2");
        assertEquals("Tune 2", tune.name);

        expand(songs, 0); // the part, then the "add part" row
        // Child 1 is the add-part row; picking an existing part adds a second use of the same
        // SongPart object, not a copy.
        clickChild(songs, 0, 1);
        ListView choices = shown(ChooseSongPartDialogFragment.class).getView().findViewById(R.id.listView_choose_songpart_list);
        choices.performItemClick(choices.getChildAt(0), 0, 0); // the existing part once more
        settle();
        assertSame(tune.songParts.get(0).playable, tune.songParts.get(1).playable);

        // The add-part row is now child 2; its new-part button appends a fresh part and opens the
        // editor on that part.
        clickChild(songs, 0, 2);
        clickIn(shown(ChooseSongPartDialogFragment.class).getView(), R.id.button_choose_songpart_new);
        EditSongPartDialogFragment edit = shown(EditSongPartDialogFragment.class);
        assertSame(tune.songParts.get(2).playable, edit.songPart);
        ((EditText) edit.getView().findViewById(R.id.dialog_songpart_name)).setText("Chorus");
        clickIn(edit.getView(), R.id.button_edit_songpart_close);
        assertEquals("[Song part, Song part, Chorus]", partNames(tune));

        // The count is stored on the Repeatable that wraps the part, so each use of a shared part
        // keeps its own count.
        clickIn(childRow(songs, 0, 2), R.id.list_item_times);
        pickNumber(3);
        assertEquals(3, tune.songParts.get(2).times);
        assertEquals("3 x", text(childRow(songs, 0, 2), R.id.list_item_times));

        // Trace: [Song part, Song part, Chorus]; up on row 2 gives [Song part, Chorus, Song part];
        // down on row 0 gives [Chorus, Song part, Song part].
        clickIn(childRow(songs, 0, 2), R.id.indicator_up);
        clickIn(childRow(songs, 0, 0), R.id.indicator_down);
        assertEquals("[Chorus, Song part, Song part]", partNames(tune));
        // Rows shift up after each removal, so row 0 is removed again; the third removal is
        // refused.
        clickIn(childRow(songs, 0, 0), R.id.indicator_remove);
        clickIn(childRow(songs, 0, 0), R.id.indicator_remove);
        clickIn(childRow(songs, 0, 0), R.id.indicator_remove); // the last part stays
        assertEquals("A song needs at least one song part.", ShadowToast.getTextOfLatestToast());
        assertEquals("[Song part]", partNames(tune));
    }

    @Test
    public void editPartDialogSetsTheNameAndTheBars() {
        manager().addSong("Tune", "Verse");
        SongPart verse = manager().songs.get(0).songParts.get(0).playable;
        ExpandableListView songs = openPage(R.id.playlist_list_songs);
        expand(songs, 0);
        clickIn(childRow(songs, 0, 0), R.id.list_item_songpart_name);
        EditSongPartDialogFragment edit = shown(EditSongPartDialogFragment.class);
        ListView bars = edit.getView().findViewById(R.id.listView_bars_list);

        // With the part's one bar, row 1 is the add-bar row; adding puts a second bar at the end.
        bars.performItemClick(bars.getChildAt(1), 1, 1); // the "add bar" row
        settle();
        assertEquals(2, verse.bars.size());
        // On bar row 0, the repeat count, speed and time signature each open their own chooser.
        clickIn(bars.getChildAt(0), R.id.text_bar_times);
        pickNumber(4);
        clickIn(bars.getChildAt(0), R.id.text_bar_speed);
        pickNumber(90);
        clickIn(bars.getChildAt(0), R.id.text_bar_time_signature);
        View signature = shown(ChooseTimeSignatureDialogFragment.class).getView();
        ((Spinner) signature.findViewById(R.id.spinner_time_signature_notes)).setSelection(2);
        ((Spinner) signature.findViewById(R.id.spinner_time_signature_base)).setSelection(2);
        settle();
        clickIn(signature, R.id.button_time_signature_close);
        Repeatable<Bar> bar = verse.bars.get(0);
        assertEquals(2, bar.playable.subdivisions); // an eighth-note base takes even subdivisions
        // Opens the subdivision chooser, then recreates the activity while it is shown; the
        // activity and every view taken from it must then be looked up again.
        clickIn(bars.getChildAt(0), R.id.image_bar_subdivisions);
        // the device turns while the subdivisions are shown: the restored dialog still sets them
        controller.recreate();
        activity = controller.get();
        settle();
        clickIn(shown(ChooseSubdivisionDialogFragment.class).getView(), R.id.radioButton_subdivisions_4);
        // describe joins the repeat count, the bar's own text and the subdivisions: 4 repeats, 90
        // bpm, 3/8, 4 subdivisions.
        assertEquals("4x 90bpm 3/8 4", describe(bar));
        // The editor and both lists are fetched again, because recreation replaced the fragments
        // and views held before.
        edit = shown(EditSongPartDialogFragment.class);
        bars = edit.getView().findViewById(R.id.listView_bars_list);
        songs = activity.findViewById(R.id.playlist_list_songs);
        assertEquals("90 bpm", text(bars.getChildAt(0), R.id.text_bar_speed));
        assertEquals("3/8", text(bars.getChildAt(0), R.id.text_bar_time_signature));

        // assertSame shows that the Repeatable object itself moves between indexes rather than
        // being copied.
        clickIn(bars.getChildAt(0), R.id.indicator_down);
        assertSame(bar, verse.bars.get(1));
        clickIn(bars.getChildAt(1), R.id.indicator_up);
        assertSame(bar, verse.bars.get(0));
        // Removing row 1 deletes the second bar; removing the only remaining bar is refused with a
        // toast.
        clickIn(bars.getChildAt(1), R.id.indicator_remove);
        clickIn(bars.getChildAt(0), R.id.indicator_remove); // the last bar stays
        assertEquals("A song part needs at least one bar.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(bar), verse.bars);

        EditText name = edit.getView().findViewById(R.id.dialog_songpart_name);
        // An empty name keeps the dialog open; the same field is then filled and the dialog closed
        // again.
        name.setText("");
        clickIn(edit.getView(), R.id.button_edit_songpart_close);
        assertEquals("Enter a name for the song part", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.getDialog().isShowing());
        name.setText("Bridge");
        clickIn(edit.getView(), R.id.button_edit_songpart_close);
        assertEquals("Bridge", verse.name);
        assertEquals("Bridge", text(childRow(songs, 0, 0), R.id.list_item_songpart_name));
    }

    @Test
    public void deletingASongRemovesEveryCopyFromEveryPlaylist() {
        manager().addSong("Tune", "Part");
        manager().addSong("Other", "Part");
        Song tune = manager().songs.get(0);
        Playlist first = manager().createPlaylist("First");
        // First holds Tune twice with Other between, and Second holds only Tune, so the delete
        // must drop every occurrence, not just the first.
        first.songs.addAll(Arrays.asList(tune, manager().songs.get(1), tune));
        Playlist second = manager().createPlaylist("Second");
        second.songs.add(tune);
        ExpandableListView songs = openPage(R.id.playlist_list_songs);

        clickIn(groupRow(songs, 0), R.id.indicator_remove);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("[Other]", manager().songs.toString());
        assertEquals("[Other]", first.songs.toString());
        assertEquals("[]", second.songs.toString());
    }

    @Test
    public void savingAReceivedPlaylistOrSongShowsOnThePagesAndInEveryPlaylist() throws Exception {
        manager().addSong("Intro", "Verse");
        Song intro = manager().songs.get(0);
        Playlist set = manager().createPlaylist("Set");
        set.songs.add(intro);
        openPage(R.id.playlist_list_playlists);

        // a playlist holding a newer copy of the stored song
        Playlist gig = new Playlist("Gig");
        // copy round-trips the song through JSON, so it is a separate object that keeps Intro's id
        // under a new name.
        gig.songs.add(copy(intro, "Intro live"));
        saveReceived(gig);
        ExpandableListView lists = openPage(R.id.playlist_list_playlists);
        assertEquals("Gig", text(groupRow(lists, 1), R.id.lblListHeader));
        assertEquals("Intro live", text(groupRow(activity.findViewById(R.id.playlist_list_songs), 0), R.id.lblListHeader));
        // Set's entry and the manager's song under Intro's id are one object, so the saved copy
        // reaches every reference.
        assertSame(manager().getSongById(intro.id), set.songs.get(0));

        // the song alone, newer still
        Playlist single = new Playlist(Constants.TEMPORARY_PLAYLIST_NAME);
        single.songs.add(copy(intro, "Intro encore"));
        saveReceived(single);
        ExpandableListView songs = openPage(R.id.playlist_list_songs);
        assertEquals("Intro encore", text(groupRow(songs, 0), R.id.lblListHeader));
        assertSame(manager().getSongById(intro.id), set.songs.get(0));
        // The Gig playlist saved earlier also points at that same song object.
        assertSame(set.songs.get(0), manager().getPlaylistById(gig.id).songs.get(0));
    }

    @Test
    public void thePagesWorkAfterTheActivityIsRecreatedAndInANewProcess() throws Exception {
        manager().addSong("Tune", "Part");
        manager().createPlaylist("Gig");
        openPage(R.id.playlist_list_playlists);

        controller.recreate(); // the device is rotated
        activity = controller.get();
        settle();
        ExpandableListView lists = activity.findViewById(R.id.playlist_list_playlists);
        // Rows must be inflated with the new activity as their context, which shows that the
        // adapters were rebuilt for it.
        assertSame(activity, groupRow(lists, 0).getContext());
        assertSame(activity, groupRow(activity.findViewById(R.id.playlist_list_songs), 0).getContext());
        clickIn(groupRow(lists, 0), R.id.indicator_remove);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(manager().playlists.isEmpty());

        // the system ends the app while the file picker is open; the page comes back with the file
        File file = new File(activity.getCacheDir(), "import.json");
        write(file, "{\"songs\": [], \"playlists\": [{\"name\": \"Encore\", \"id\": \"l1\", \"songs\": []}]}");
        shadowOf(activity).clickMenuItem(R.id.menu_playlist_import);
        // The request code is kept so that the result can be delivered to the activity built after
        // the process ends.
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        Bundle state = new Bundle();
        // State is saved before destroy, as the system does, and only then are the singletons
        // dropped.
        controller.pause().stop().saveInstanceState(state).destroy();
        endProcess();
        // The new activity is created from the saved state but is not resumed until the picker's
        // result is delivered, the order Android uses when it returns a result to a recreated
        // activity.
        controller = Robolectric.buildActivity(BandtronomeActivity.class).create(state).start().restoreInstanceState(state).postCreate(state);
        activity = controller.get();
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume().visible();
        settle();
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Encore", text(groupRow(activity.findViewById(R.id.playlist_list_playlists), 0), R.id.lblListHeader));
    }

    @Test
    public void exportWritesAFileThatImportReadsBackAskingBeforeOverwriting() throws Exception {
        manager().addSong("Tune", "Part");
        manager().createPlaylist("Gig").songs.add(manager().songs.get(0));
        openPage(R.id.playlist_list_playlists);
        File file = new File(activity.getCacheDir(), "export.json");

        // Export opens ACTION_CREATE_DOCUMENT and import ACTION_OPEN_DOCUMENT; answerFilePicker
        // returns the action so that each can be checked.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answerFilePicker(R.id.menu_playlist_export, file));
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());

        // into an app without them: taken at once, read to its end even through a pipe
        manager().removeSong(0);
        manager().removePlaylist(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerFilePicker(R.id.menu_playlist_import, pipe(file)));
        assertEquals("Import successful", ShadowToast.getTextOfLatestToast());
        assertEquals("[Tune]", manager().songs.toString());
        // The imported playlist is linked to the song object the import loaded, not to a separate
        // copy.
        assertSame(manager().songs.get(0), manager().playlists.get(0).songs.get(0));

        // clashing with changed copies: the song is overwritten, the unchecked playlist is kept
        manager().songs.get(0).name = "Tune (mine)";
        manager().playlists.get(0).name = "Gig (mine)";
        answerFilePicker(R.id.menu_playlist_import, file);
        AlertDialog clashes = latestAlert();
        ListView items = clashes.getListView();
        // The clash dialog lists the song and the playlist; clicking item 1 unchecks the playlist,
        // so confirming overwrites only the song, item 0.
        assertEquals(2, items.getCount());
        items.performItemClick(items.getChildAt(1), 1, 1);
        press(clashes, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Tune]", manager().songs.toString());
        assertEquals(1, manager().playlists.size());
        assertEquals("Gig (mine)", manager().playlists.get(0).name);
        assertSame(manager().songs.get(0), manager().playlists.get(0).songs.get(0));

        // Unparseable content must end in a failure toast and leave the songs as they were.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        answerFilePicker(R.id.menu_playlist_import, file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"));
        assertEquals("[Tune]", manager().songs.toString());
    }

    @Test
    public void playlistsAreSavedOnStopAndLoadedAtTheNextStart() throws Exception {
        manager().addSong("Tune", "Part");
        manager().createPlaylist("Gig").songs.add(manager().songs.get(0));
        File saved = new File(activity.getFilesDir(), PlaylistManager.FILENAME_SONGS_AND_PLAYLISTS);

        // Stopping alone writes the file; destroy comes afterwards, so the write is shown to come
        // from stop.
        controller.pause().stop();
        assertTrue(saved.exists());
        controller.destroy();
        startAgain();
        assertEquals("[Tune]", manager().songs.toString());
        assertEquals("Gig", manager().playlists.get(0).name);
        assertSame(manager().songs.get(0), manager().playlists.get(0).songs.get(0));

        controller.pause().stop().destroy();
        // A truncated file makes loading fail with a toast, and the app starts with no songs.
        Files.write(saved.toPath(), "{\"songs\": [".getBytes(StandardCharsets.UTF_8));
        startAgain();
        assertEquals("Could not load the playlists.", ShadowToast.getTextOfLatestToast());
        assertTrue(manager().songs.isEmpty());
    }

    @Test
    public void theOlderSongsAndPlaylistsFilesAreStillRead() throws Exception {
        // The stop writes the combined file, so the delete succeeds and only the older files are
        // left to be read.
        controller.pause().stop().destroy();
        File dir = activity.getFilesDir();
        assertTrue(new File(dir, PlaylistManager.FILENAME_SONGS_AND_PLAYLISTS).delete());
        // one song as the last line-based version wrote it, one in the still older layout whose
        // usages embed their part (the same part once, then twice over, its bar without subdivisions)
        String part = "{\"times\":1,\"type\":\"SongPart\",\"playable\":{\"name\":\"Verse\",\"id\":\"p1\",\"bars\":"
                + "[{\"times\":1,\"type\":\"Bar\",\"playable\":{\"bpm\":90,\"timeSignatureNotes\":6,\"timeSignatureBase\":8}}]}}";
        // replaceFirst changes only the first "times", the usage count at the start; the inner
        // bar's count stays 1.
        String partTwice = part.replaceFirst("\"times\":1", "\"times\":2");
        // Each record is one JSON object on its own line, holding a song or a playlist together
        // with a checksum.
        write(new File(dir, PlaylistManager.FILENAME_SONGS),
                "{\"song\":" + new Song("New", "Part").toJson() + ",\"checksum\":\"0\"}",
                "{\"song\":{\"name\":\"Old\",\"id\":\"s1\",\"songParts\":[" + part + "," + partTwice + "]},\"checksum\":\"0\"}");
        write(new File(dir, PlaylistManager.FILENAME_PLAYLISTS),
                "{\"playlist\":{\"name\":\"Old gig\",\"id\":\"l1\",\"songs\":[\"s1\"]},\"checksum\":\"0\"}");

        startAgain();
        assertEquals("[New, Old]", manager().songs.toString());
        Song old = manager().songs.get(1);
        assertEquals("Old gig", manager().playlists.get(0).name);
        assertSame(old, manager().playlists.get(0).songs.get(0));
        // The two usages share one SongPart object, matching their common id p1, while each keeps
        // its own count.
        assertSame(old.songParts.get(0).playable, old.songParts.get(1).playable);
        assertEquals(1, old.songParts.get(0).times);
        assertEquals(2, old.songParts.get(1).times);
        // The bar written without subdivisions reads back with 2.
        assertEquals(2, old.songParts.get(0).playable.bars.get(0).playable.subdivisions);

        // The next stop saves in the combined format and the older playlists file is gone.
        controller.pause().stop();
        assertFalse(new File(dir, PlaylistManager.FILENAME_PLAYLISTS).exists());
        assertTrue(new File(dir, PlaylistManager.FILENAME_SONGS_AND_PLAYLISTS).exists());
    }

    // --- helpers ---

    private static PlaylistManager manager() {
        return ContextSingletons.getInstance().playlistManager();
    }

    /** Opens the playlists page from the navigation drawer and returns one tab's list. */
    private ExpandableListView openPage(int listId) {
        // Section 3 is the playlists page; after it opens, both tabs' lists are in the activity's
        // view tree.
        openSection(3);
        return activity.findViewById(listId);
    }

    /** Taps the navigation drawer's section at this position. */
    private void openSection(int position) {
        ListView navigation = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        navigation.performItemClick(navigation.getChildAt(position), position, position);
        settle();
    }

    /** A new process: the app's singletons are gone, only the files stay. */
    private void startAgain() throws Exception {
        endProcess();
        // setup() runs create, start, postCreate, resume and visible, so the new activity loads
        // from the files.
        controller = Robolectric.buildActivity(BandtronomeActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private static void endProcess() throws Exception {
        // Static fields are skipped, so getInstance() keeps returning the same object, now with
        // every instance field nulled.
        for (Field field : ContextSingletons.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(ContextSingletons.getInstance(), null);
            }
        }
    }

    /** Saves a playlist as the client receives it, from the metronome page's menu. */
    private void saveReceived(Playlist playlist) {
        // Section 0 is the metronome page, whose menu holds the save-playlist item; the playlist
        // is handed to the playlist metronome directly and the save is then confirmed.
        openSection(0);
        ContextSingletons.getInstance().playlistMetronome().setPlaylist(playlist, 0, 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_metronome_save_playlist);
        settle();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    /** A file that comes through a pipe in two writes, as a document provider may serve it. */
    private File pipe(File file) throws Exception {
        File pipe = new File(activity.getCacheDir(), "pipe");
        // mkfifo makes a named pipe, so reads block until the writer thread supplies data; an exit
        // code of 0 means the pipe was created.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        byte[] bytes = Files.readAllBytes(file.toPath());
        new Thread(() -> {
            // Opening a FIFO for writing blocks until the import opens it for reading.
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                // The first 10 bytes, then a 200 ms pause, then the rest, so a reader that stopped
                // at the first short read would get truncated JSON.
                out.write(bytes, 0, 10);
                Thread.sleep(200);
                out.write(bytes, 10, bytes.length - 10);
            } catch (IOException | InterruptedException ignored) {
                // the reader stopped early
            }
        }).start();
        return pipe;
    }

    private static Song copy(Song song, String name) throws Exception {
        // The copy has the same serialised fields, id included; only the name is then changed.
        Song copy = new Song().fromJson(song.toJson());
        copy.name = name;
        return copy;
    }

    /** Picks the menu item, answers the document picker it opens with the file; returns its action. */
    private String answerFilePicker(int menuItem, File file) {
        // Robolectric's own stream for a file: URI fails to close on Java 17, so the export gets a
        // plain one; the import reads the file as the framework does.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // clickMenuItem returns whether the item was handled, and the activity must then have
        // started a picker for a result.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result is matched to the pending request by its intent and carries RESULT_OK with
        // the file's URI as data.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return request.getAction();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        PlaylistManagerFragment page = activity.getFragment(PlaylistManagerFragment.class);
        // Dialogs are looked up in the page's child fragment manager, tagged with their class's
        // canonical name; the lookup gives null when none is shown.
        return (T) page.getChildFragmentManager().findFragmentByTag(type.getCanonicalName());
    }

    private void addSong(ExpandableListView lists, int song) {
        // The add-song row follows the first playlist's songs, so its child index equals the
        // current song count; only playlist 0 is handled.
        clickChild(lists, 0, manager().playlists.get(0).songs.size()); // the "add song" row
        ListView choices = shown(ChooseSongDialogFragment.class).getView().findViewById(R.id.listView_choose_song_list);
        choices.performItemClick(choices.getChildAt(song), song, song);
        settle();
    }

    private void pickNumber(int number) {
        View dialog = shown(ChooseNumberDialogFragment.class).getView();
        ((NumberPicker) dialog.findViewById(R.id.numberpicker)).setValue(number);
        clickIn(dialog, R.id.button_numberpicker_close);
    }

    private static View groupRow(ExpandableListView list, int group) {
        // A packed position encodes group and child; getFlatListPosition turns it into an index
        // among the flattened rows.
        return row(list, ExpandableListView.getPackedPositionForGroup(group));
    }

    private static View childRow(ExpandableListView list, int group, int child) {
        return row(list, ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static View row(ExpandableListView list, long packedPosition) {
        // getChildAt counts only laid-out rows, so the first visible position is subtracted; a row
        // off screen gives null.
        return list.getChildAt(list.getFlatListPosition(packedPosition) - list.getFirstVisiblePosition());
    }

    private static void expand(ExpandableListView list, int group) {
        list.expandGroup(group);
        settle();
    }

    private static void clickGroup(ExpandableListView list, int group) {
        click(list, ExpandableListView.getPackedPositionForGroup(group));
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        click(list, ExpandableListView.getPackedPositionForChild(group, child));
    }

    private static void click(ExpandableListView list, long packedPosition) {
        int flat = list.getFlatListPosition(packedPosition);
        // The flat position serves as both position and id, and ExpandableListView routes the
        // click to its group or child listener.
        list.performItemClick(row(list, packedPosition), flat, flat);
        settle();
    }

    private static void clickIn(View parent, int id) {
        parent.findViewById(id).performClick();
        settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void typeAndOk(AlertDialog dialog, String text) {
        // The first EditText found depth-first in the dialog's window is the field typed into.
        editText(dialog.getWindow().getDecorView()).setText(text);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The dialog must close, so a refused name fails the test here.
        assertFalse(dialog.isShowing());
    }

    private static EditText editText(View view) {
        // Depth-first search: first the view itself, then each child in order; null when no
        // EditText is found.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private static String partNames(Song song) {
        List<String> names = new ArrayList<>();
        for (Repeatable<SongPart> part : song.songParts) {
            names.add(part.playable.name);
        }
        return names.toString();
    }

    private static String describe(Repeatable<Bar> bar) {
        // The bar's own toString supplies the middle part, for example "90bpm 3/8" in the test
        // above.
        return bar.times + "x " + bar.playable + " " + bar.playable.subdivisions;
    }

    private static void write(File file, String... lines) throws Exception {
        // Lines are joined with newlines and one more is added at the end, so every record ends in
        // a newline.
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main thread's due work and the next frames, so lists are laid out again. */
    private static void settle() {
        idleFor(50);
    }
}
