/*
 * Drives the main metronome screen. It shows tempo, time signature, subdivisions, text-ticker
 * output, volume and playlist navigation, and sends user input to the metronome, playlist
 * metronome, activity and ticker provider obtained from ContextSingletons. Other code calls the
 * public setters to push state back into the views, and most displayed values are read from and
 * written to the static Config fields. The single toggle button carries one of two checked-change
 * listeners, chosen by the activity's playlistModeActive flag, and listeners are detached around
 * programmatic changes so that redrawing state does not start or stop playback. While a network
 * client is in any state other than IDLE, the interactive controls are disabled.
 */
package mnlk.bandtronome.metronome.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Deque;
import java.util.LinkedList;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.PlaylistMetronome;
import mnlk.bandtronome.metronome.TempoDecider;
import mnlk.bandtronome.metronome.ticker.GeneratedSoundTicker;
import mnlk.bandtronome.metronome.ticker.MainTicker;
import mnlk.bandtronome.metronome.ticker.SubTicker;
import mnlk.bandtronome.metronome.ticker.TextTicker;
import mnlk.bandtronome.metronome.ticker.Ticker;
import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.metronome.ticker.preferences.FlashlightTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.SoundTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.VibrationTickerPreferencesDialog;
import mnlk.bandtronome.network.Client;
import mnlk.bandtronome.network.ClientState;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.Repeatable;
import mnlk.bandtronome.playlist.Song;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.RepeatListener;
import mnlk.bandtronome.util.Utils;

public class MetronomeFragment extends Fragment implements TickerProvider.TickerChangeListener {

  /**
   * Log tag shared by every Log.d call in this class.
   */
  private static final String TAG = MetronomeFragment.class.getCanonicalName();

  /**
   * Callback for reporting that the user changed the metronome configuration; the instance used is
   * taken from ContextSingletons in onAttach rather than from the attaching context.
   */
  public interface MetronomeFragmentListener {
    void onMetronomeConfigChanged();
  }

  // View containers
  private RelativeLayout container_bpm;
  private RelativeLayout container_time_signature;
  private RelativeLayout container_subdiv;
  private View playlistDisplay;

  // Textviews
  private TextView textView_tick;
  private TextView textView_subtick;
  private TextView textView_bpm;
  private TextView textView_bpm_label;
  private TextView textView_tempo;
  private TextView textView_time_signature_notes;
  private TextView textView_time_signature_base;
  // Playlist TextViews
  private TextView textView_playlist_prev_song;
  private TextView textView_playlist_current_song;
  private TextView textView_playlist_next_song;
  private TextView textView_playlist_prev_songpart;
  private TextView textView_playlist_current_songpart;
  private TextView textView_playlist_next_songpart;
  private TextView textView_playlist_current_bar;

  // Buttons
  private ImageButton button_up;
  private ImageButton button_down;
  private MetronomeToggleButton toggleButton_metronome;
  private Button button_playlist_free_mode;
  private ImageButton button_playlist_prev_song;
  private ImageButton button_playlist_prev_songpart;
  private ImageButton button_playlist_next_song;
  private ImageButton button_playlist_next_songpart;

  // Seekbar
  private SeekBar seekBar_volume;

  // Listeners
  private MetronomeFragmentListener listener;

  /**
   * The listeners are built once during view creation and kept in fields so they can be detached
   * and reattached around programmatic updates of the seekbar and toggle button.
   */
  private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
  private CompoundButton.OnCheckedChangeListener toggleMetronome_onCheckedChangeListener;
  /**
   * Used instead of toggleMetronome_onCheckedChangeListener while playlist mode is active;
   * setPlaylistModeEnabled, setMetronomeRunning and addListeners pick between the two.
   */
  private CompoundButton.OnCheckedChangeListener togglePlaylistMetronome_onCheckedChangeListener;

  // Subdivision image
  private ImageView subdivisionsImage;

  // Menu items
  private MenuItem savePlaylistItem;

  /**
   * Static so it survives the fragment instance: onSaveInstanceState sets it, and the next onStart
   * consumes it to reopen any dialogs that were showing, then clears it.
   */
  private static boolean isRecreating = false;


  /**
   * Registers the new fragment with the ticker provider so ticker changes reach
   * onMainTickersChanged and onSubTickersChanged, and retains the instance across configuration
   * changes.
   */
  public static MetronomeFragment newInstance(TickerProvider tickerProvider) {
    Log.d(TAG, "newInstance");
    MetronomeFragment fragment = new MetronomeFragment();
    tickerProvider.registerListener(fragment);
    fragment.setRetainInstance(true);
    return fragment;
  }

  public MetronomeFragment() {
    // Required empty public constructor
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Tells the activity which section is showing and takes the config-change listener from the
    // shared singletons; listener must be set before any tempo button or BPM tap is used.
    ContextSingletons.getInstance().activity().onSectionAttached(1);
    listener = ContextSingletons.getInstance().listeners();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setHasOptionsMenu(true);
    super.onCreate(null);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Log.d(TAG, "onCreateOptionsMenu");
    // Clearing first keeps repeated calls from stacking duplicate menu entries.
    menu.clear();
    inflater.inflate(R.menu.menu_metronome, menu);
    MenuItem item = menu.findItem(R.id.menu_metronome_screen_on);
    item.setChecked(Config.main_screen_on);
    // Reapplies the keep-screen-on preference to the window every time the menu is built, so the
    // window flag matches the checked state shown.
    setScreenOn(Config.main_screen_on);
    item = menu.findItem(R.id.menu_metronome_toggle_theme);
    item.setTitle(Config.main_use_dark_theme ?
        getString(R.string.metronome_menu_toggle_theme_dark) :
        getString(R.string.metronome_menu_toggle_theme_light));
    savePlaylistItem = menu.findItem(R.id.menu_metronome_save_playlist);
    updateSavePlaylistMenuState(ContextSingletons.getInstance().activity().playlistModeActive);
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Does nothing before the menu exists. The save item is shown and enabled only when playlist
   * mode is active and a client exists and reports CONNECTED; in any other combination it is
   * hidden and disabled.
   */
  private void updateSavePlaylistMenuState(boolean playlistModeActive) {
    if (savePlaylistItem != null) {
      boolean isVisible = playlistModeActive &&
          (Client.INSTANCE != null && Client.INSTANCE.getState() == ClientState.CONNECTED);
      savePlaylistItem.setVisible(isVisible);
      savePlaylistItem.setEnabled(isVisible);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_metronome_playlists:
        ContextSingletons.getInstance().activity().togglePlaylistDrawer();
        break;
      case R.id.menu_metronome_save_playlist:
        Playlist playlist = ContextSingletons.getInstance().playlistMetronome().playlist;
        if (playlist != null) {
          // A playlist with the temporary name is saved as a single song, importing only its first
          // song; any other playlist is imported whole.
          if (playlist.name.equals(Constants.TEMPORARY_PLAYLIST_NAME)) {
            ContextSingletons.getInstance().playlistManager().importSong(playlist.songs.get(0));
          }
          else {
            ContextSingletons.getInstance().playlistManager().importPlaylist(playlist);
          }
        }
        break;
      case R.id.menu_metronome_screen_on:
        // Toggles relative to the item's current check mark, then reads the check mark back from
        // Config, which setScreenOn has just written.
        setScreenOn(!item.isChecked());
        item.setChecked(Config.main_screen_on);
        break;
      case R.id.menu_metronome_tickers:
        showTickerDialog();
        break;
      case R.id.menu_metronome_toggle_theme:
        switchTheme();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  private void switchTheme() {
    ContextSingletons.getInstance().activity().switchTheme();
  }

  /**
   * Config is updated before the window check, so the preference is still recorded when the
   * activity has no window yet.
   */
  private void setScreenOn(boolean screenOn) {
    Config.main_screen_on = screenOn;
    Window window;
    if ((window = ContextSingletons.getInstance().activity().getWindow()) == null)
      return;
    if (screenOn)
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");

    View v = inflater.inflate(R.layout.fragment_metronome, container, false);

    playlistDisplay = v.findViewById(R.id.metronome_playlist_display);

    initializeTextViews(v);
    initializeButtons(v);
    initializeSeekBar(v);
    initializeImageViews(v);
    initializeContainers(v);

    Utils.tintImageViews(
        button_down,
        button_up,
        subdivisionsImage,
        button_playlist_prev_song,
        button_playlist_prev_songpart,
        button_playlist_next_song,
        button_playlist_next_songpart,
        (ImageView) v.findViewById(R.id.imageView_sudiv_divider),
        (ImageView) v.findViewById(R.id.imageView_metronome_volume));
    // The first pass with true enables all controls when no client is active; after the playlist
    // labels are set up, the second pass with false disables them again if a client is active,
    // because the playlist setters enable navigation buttons on their own.
    disableControlsIfClient(true);

    if (ContextSingletons.getInstance().activity().playlistModeActive) {
      final PlaylistMetronome playlistMetronome = ContextSingletons.getInstance().playlistMetronome();
      // When the playlist cannot be reset, the screen falls back to free mode through the activity
      // instead of showing playlist controls.
      if (!playlistMetronome.resetPlaylistIfNecessary()) {
        ContextSingletons.getInstance().activity().setPlaylistModeEnabled(false);
      } else {
        setViewToPlaylistMode(true);
        setCurrentSong(playlistMetronome.playlist, playlistMetronome.currentSong);
        // Called after setCurrentSong, which always resets the part display to part 0; this
        // restores the part the playlist metronome is actually on.
        setCurrentSongPart(
            playlistMetronome.playlist,
            playlistMetronome.currentSong,
            playlistMetronome.currentSongPart);
        setCurrentBar(
            playlistMetronome.songpartBarsSize,
            playlistMetronome.currentBar);
      }
    }
    disableControlsIfClient(false);

    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");
    // Order matters: the toggle is set to the running state before its listener is attached, so
    // restoring it does not call start or stop; the volume is set after the seekbar listener is
    // attached, so that listener pushes the stored volume into Config and the sound ticker.
    setStatesBeforeListeners();
    addListeners();
    setStatesAfterListeners();
    // Dialog restoration runs only on the first onStart after a saved instance state.
    if (isRecreating) {
      restoreDialogs();
      isRecreating = false;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, null);
    Log.d(TAG, "onViewCreated");
    // The text-ticker views exist only from here on, so visibility and content are refreshed once
    // the view is created.
    updateTextMainTicker();
    updateTextSubTicker();
  }

  /**
   * Disables the controls while a client is active, otherwise optionally enables them
   * @param enableIfNoClient true to enable the controls when no client is active. False to leave them unchanged in that case
   */
  private void disableControlsIfClient(boolean enableIfNoClient) {
    // Any client state other than IDLE, including connecting or connected, counts as active.
    if (Client.INSTANCE != null && Client.INSTANCE.getState() != ClientState.IDLE) {
      setControlsEnabled(false);
    } else if (enableIfNoClient) {
      setControlsEnabled(true);
    }
  }

  private void initializeImageViews(View container) {
    subdivisionsImage = container.findViewById(R.id.imageView_metronome_subdivisions);
  }

  private void initializeContainers(View container) {
    container_subdiv = container.findViewById(R.id.metronome_container_subdiv);
    container_subdiv.setOnClickListener(v -> MetronomeFragment.this.showSubdivisionsDialog());
    container_time_signature = container.findViewById(R.id.metronome_container_time_signature);
    container_time_signature.setOnClickListener(v -> MetronomeFragment.this.showTimeSignatureDialog());
    container_bpm = container.findViewById(R.id.metronome_container_bpm);
    // Tap-tempo handler: each tap on the BPM area records its uptime, and from the third tap on a
    // tempo is derived from the recent gaps.
    container_bpm.setOnClickListener(new View.OnClickListener() {
      // Holds the most recent tap times in order; after every calculation the oldest is removed,
      // so each calculation uses exactly the last three taps, that is two intervals.
      Deque<Long> taps = new LinkedList<>();

      @Override
      public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        /* If the last click is more than 5 seconds ago, clear the queue */
        if (!taps.isEmpty() && taps.getLast() < now - Constants.BPM_TAP_TIMEOUT)
          taps.clear();
        taps.add(now);
        if (taps.size() >= 3) {
          // = BPM * NOTES_IN_BAR / BPM_BASE
          int newBpm = (int) (60 * 1000 / Utils.getAverageDifference(taps)) * 4 / Config.metronome_time_signature_base;
          ContextSingletons.getInstance().metronome().setBpm(newBpm);
          // The new tempo is reported through the fragment listener after it is applied to the
          // metronome.
          listener.onMetronomeConfigChanged();
          taps.removeFirst();
        }
      }
    });
  }

  /*
  TICKER MANAGEMENT
   */

  @Override
  public void onMainTickersChanged(TickerType type) {
    // Only changes to the TEXT ticker affect this screen; other ticker types are ignored.
    if (type == TickerType.TEXT)
      updateTextMainTicker();
  }

  @Override
  public void onSubTickersChanged(TickerType type) {
    if (type == TickerType.TEXT)
      updateTextSubTicker();
  }

  /**
   * Display the specified bpm-value
   */
  public void setBpm(int bpm) {
    // Posted to the UI thread so the metronome can call these setters from other threads; if
    // already on the UI thread, Android runs the block immediately.
    ContextSingletons.getInstance().activity().runOnUiThread(() -> {
      textView_bpm.setText(String.valueOf(bpm));
      textView_tempo.setText(TempoDecider.getTempoStringId(bpm));
    });
  }

  /**
   * Display the specified time signature base
   */
  public void setTimeSignatureBase(int base) {
    ContextSingletons.getInstance().activity().runOnUiThread(() ->
        textView_time_signature_base.setText(String.valueOf(base)));
  }

  /**
   * Display the specified time signature notes
   */
  public void setTimeSignatureNotes(int notes) {
    ContextSingletons.getInstance().activity().runOnUiThread(() ->
        textView_time_signature_notes.setText(String.valueOf(notes)));
  }

  /**
   * Display the specified subdivision value
   */
  public void setSubdivisions(int subdivisions) {
    Log.d(TAG, "Subdivisions changed. Changing Picture for " + subdivisions);
    ContextSingletons.getInstance().activity().runOnUiThread(() ->
        Utils.updateSubdivisionImage(subdivisionsImage, subdivisions, 30, 45));
  }

  /**
   * Updates the Main Ticker Textview that displays the Text of a TextTicker
   */
  private void updateTextMainTicker() {
    Log.d(TAG, "Updating TextMainTicker");
    MainTicker mainTicker = ContextSingletons.getInstance().tickerProvider().getMainTicker(TickerType.TEXT);
    // A null result means no text ticker is active, so the view is hidden but keeps its layout
    // space; the cast relies on the TEXT lookup returning a TextTicker.
    if (mainTicker != null) {
      textView_tick.setVisibility(View.VISIBLE);
      ((TextTicker)mainTicker).updateMainTickerTextView(textView_tick);
    } else
      textView_tick.setVisibility(View.INVISIBLE);
  }


  /**
   * Updates the Sub Ticker Textview that displays the Text of a TextTicker
   */
  private void updateTextSubTicker() {
    Log.d(TAG, "Updating TextSubTicker");
    SubTicker subTicker = ContextSingletons.getInstance().tickerProvider().getSubTicker(TickerType.TEXT);
    // Same pattern as the main ticker: hide when absent, otherwise let the TextTicker fill the
    // subtick view.
    if (subTicker != null) {
      textView_subtick.setVisibility(View.VISIBLE);
      ((TextTicker)subTicker).updateSubTickerTextView(textView_subtick);
    } else
      textView_subtick.setVisibility(View.INVISIBLE);
  }

  private void showTickerDialog() {
    // Removing any existing dialog with the same tag in the same transaction ensures at most one
    // chooser is shown.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag(ChooseTickerDialogFragment.class.getCanonicalName());
    if (prev != null)
      ft.remove(prev);
    ChooseTickerDialogFragment.newInstance().show(ft, ChooseTickerDialogFragment.class.getCanonicalName());
  }

  /*
  BUTTONS AND SWITCHES
   */

  /**
   * Show the subdivisions Fragment Dialog
   */
  private void showSubdivisionsDialog() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag(ChooseSubdivisionDialogFragment.class.getCanonicalName());
    if (prev != null)
      ft.remove(prev);
    // The dialog receives the current subdivisions and time signature base from Config, and the
    // chosen value is applied straight to the metronome.
    ChooseSubdivisionDialogFragment newFragment = ChooseSubdivisionDialogFragment.newInstance(
        Config.metronome_subdivisions, Config.metronome_time_signature_base,
        subdivisions -> ContextSingletons.getInstance().metronome().setSubDivisions(subdivisions));
    newFragment.show(ft, ChooseSubdivisionDialogFragment.class.getCanonicalName());
  }

  /**
   * Show the time signature Fragment Dialog
   */
  private void showTimeSignatureDialog() {
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag(ChooseTimeSignatureDialogFragment.class.getCanonicalName());
    if (prev != null)
      ft.remove(prev);
    // Both callbacks write directly to the metronome, one for the notes per bar and one for the
    // base; the current values from Config preselect the dialog.
    ChooseTimeSignatureDialogFragment newFragment = ChooseTimeSignatureDialogFragment.newInstance(
        notes -> ContextSingletons.getInstance().metronome().setTimeSignatureNotes(notes),
        base -> ContextSingletons.getInstance().metronome().setTimeSignatureBase(base),
        Config.metronome_time_signature_notes, Config.metronome_time_signature_base);
    newFragment.show(ft, ChooseTimeSignatureDialogFragment.class.getCanonicalName());
  }

  /*
  STATE MANAGEMENT
   */
  public void setControlsEnabled(boolean enabled) {
    // Image buttons go through Utils.setImageButtonEnabled with each button's icon drawable; the
    // subdivision container and the volume seekbar are not touched here.
    Utils.setImageButtonEnabled(enabled, button_down, android.R.drawable.arrow_down_float);
    Utils.setImageButtonEnabled(enabled, button_up, android.R.drawable.arrow_up_float);
    toggleButton_metronome.setEnabled(enabled);
    container_time_signature.setEnabled(enabled);
    textView_time_signature_base.setEnabled(enabled);
    textView_time_signature_notes.setEnabled(enabled);
    container_bpm.setEnabled(enabled);
    textView_bpm.setEnabled(enabled);
    textView_bpm_label.setEnabled(enabled);
    textView_tempo.setEnabled(enabled);
    button_playlist_free_mode.setEnabled(enabled);
    Utils.setImageButtonEnabled(enabled, button_playlist_next_song, android.R.drawable.ic_media_ff);
    Utils.setImageButtonEnabled(enabled, button_playlist_next_songpart, android.R.drawable.ic_media_next);
    Utils.setImageButtonEnabled(enabled, button_playlist_prev_song, android.R.drawable.ic_media_rew);
    Utils.setImageButtonEnabled(enabled, button_playlist_prev_songpart, android.R.drawable.ic_media_previous);
  }

  /**
   * Only ever disables the four navigation buttons while the playlist metronome runs; re-enabling
   * happens in setCurrentSong and setCurrentSongPart.
   */
  private void disablePlaylistControlsWhileRunning() {
    if (ContextSingletons.getInstance().playlistMetronome().running) {
      Utils.setImageButtonEnabled(false, button_playlist_next_song, android.R.drawable.ic_media_ff);
      Utils.setImageButtonEnabled(false, button_playlist_next_songpart, android.R.drawable.ic_media_next);
      Utils.setImageButtonEnabled(false, button_playlist_prev_song, android.R.drawable.ic_media_rew);
      Utils.setImageButtonEnabled(false, button_playlist_prev_songpart, android.R.drawable.ic_media_previous);
    }
  }

  public void setPlaylistModeEnabled(boolean mode) {
    // Whichever metronome is running is stopped before the mode flag changes, so no playback
    // continues under the other mode's controls.
    if (ContextSingletons.getInstance().metronome().running)
      ContextSingletons.getInstance().metronome().stop(true, true);
    if (ContextSingletons.getInstance().playlistMetronome().running)
      ContextSingletons.getInstance().playlistMetronome().stop(true, true);

    ContextSingletons.getInstance().activity().playlistModeActive = mode;

    // The view is only reconfigured while visible; otherwise onCreateView applies the mode from
    // the flag when the view is built.
    if (isVisible())
      setViewToPlaylistMode(mode);

    // Set listeners
    toggleButton_metronome.setOnCheckedChangeListener(null);
    // The listener is detached first so unchecking here does not trigger a second stop or the
    // playlist reset in the playlist listener.
    toggleButton_metronome.setChecked(false);
    if (mode)
      toggleButton_metronome.setOnCheckedChangeListener(togglePlaylistMetronome_onCheckedChangeListener);
    else
      toggleButton_metronome.setOnCheckedChangeListener(toggleMetronome_onCheckedChangeListener);

    updateSavePlaylistMenuState(mode);
  }

  private void setViewToPlaylistMode(boolean mode) {
    // Playlist controls become INVISIBLE in free mode and keep their space, while the free-mode
    // button becomes GONE and frees its space.
    int modePlaylistVis = mode ? View.VISIBLE : View.INVISIBLE;
    int modeFreeVis = mode ? View.INVISIBLE : View.VISIBLE;
    int freeModeButtonVis = mode ? View.VISIBLE : View.GONE;

    button_playlist_prev_song.setVisibility(modePlaylistVis);
    button_playlist_prev_songpart.setVisibility(modePlaylistVis);
    button_playlist_next_song.setVisibility(modePlaylistVis);
    button_playlist_next_songpart.setVisibility(modePlaylistVis);
    button_playlist_free_mode.setVisibility(freeModeButtonVis);
    playlistDisplay.setVisibility(modePlaylistVis);

    // Disabled containers receive no clicks, so in playlist mode the BPM tap, subdivision and time
    // signature dialogs cannot be opened.
    container_bpm.setEnabled(!mode);
    container_subdiv.setEnabled(!mode);
    container_time_signature.setEnabled(!mode);
    button_up.setVisibility(modeFreeVis);
    button_down.setVisibility(modeFreeVis);
  }

  /**
   * Expects a valid index into playlist.songs. At either end the missing neighbour label is
   * cleared and its button disabled; with three songs, index 0 has no previous and index 2 has no
   * next.
   */
  public void setCurrentSong(Playlist playlist, int index) {
    Song song;

    song = playlist.songs.get(index);
    textView_playlist_current_song.setText(song.name);
    if (index > 0) {
      song = playlist.songs.get(index - 1);
      textView_playlist_prev_song.setText(song.name);
      Utils.setImageButtonEnabled(true, button_playlist_prev_song, android.R.drawable.ic_media_rew);
    } else {
      textView_playlist_prev_song.setText("");
      Utils.setImageButtonEnabled(false, button_playlist_prev_song, android.R.drawable.ic_media_rew);
    }
    if (index < playlist.songs.size() - 1) {
      song = playlist.songs.get(index + 1);
      textView_playlist_next_song.setText(song.name);
      Utils.setImageButtonEnabled(true, button_playlist_next_song, android.R.drawable.ic_media_ff);
    } else {
      textView_playlist_next_song.setText("");
      Utils.setImageButtonEnabled(false, button_playlist_next_song, android.R.drawable.ic_media_ff);
    }

    // Changing song always shows the first part of the new song.
    setCurrentSongPart(playlist, index, 0);

    // These two calls run last so that running playback and an active client override the enabling
    // done above.
    disablePlaylistControlsWhileRunning();
    disableControlsIfClient(false);
  }

  public void setCurrentSongPart(Playlist playlist, int songIndex, int index) {
    Repeatable repeatable;

    // Each label reads times, then " * ", then the part name, for example a part repeated 2 times
    // named Chorus shows as "2 * Chorus"; the playable is cast to SongPart.
    repeatable = playlist.songs.get(songIndex).songParts.get(index);
    textView_playlist_current_songpart.setText(repeatable.times+" * "+((SongPart) repeatable.playable).name);
    if (index > 0) {
      repeatable = playlist.songs.get(songIndex).songParts.get(index - 1);
      textView_playlist_prev_songpart.setText(repeatable.times+" * "+((SongPart) repeatable.playable).name);
      Utils.setImageButtonEnabled(true, button_playlist_prev_songpart, android.R.drawable.ic_media_previous);
    } else {
      textView_playlist_prev_songpart.setText("");
      Utils.setImageButtonEnabled(false, button_playlist_prev_songpart, android.R.drawable.ic_media_previous);
    }
    if (index < playlist.songs.get(songIndex).songParts.size() - 1) {
      repeatable = playlist.songs.get(songIndex).songParts.get(index + 1);
      textView_playlist_next_songpart.setText(repeatable.times+" * "+((SongPart) repeatable.playable).name);
      Utils.setImageButtonEnabled(true, button_playlist_next_songpart, android.R.drawable.ic_media_next);
    } else {
      textView_playlist_next_songpart.setText("");
      Utils.setImageButtonEnabled(false, button_playlist_next_songpart, android.R.drawable.ic_media_next);
    }

    disablePlaylistControlsWhileRunning();
    disableControlsIfClient(false);
  }

  public void setCurrentBar(int songpartBarsSize, int currentBar) {
    // Shows the current bar over the part's bar count, for example "3/8".
    textView_playlist_current_bar.setText(currentBar +"/" + songpartBarsSize);
  }

  /**
   * Reflects playback state from outside without firing the checked listener, then reattaches the
   * listener that matches the current mode.
   */
  public void setMetronomeRunning(boolean running) {
    Log.d(TAG, "Setting metronome state to " + running);
    toggleButton_metronome.setOnCheckedChangeListener(null);
    toggleButton_metronome.setChecked(running);
    if (ContextSingletons.getInstance().activity().playlistModeActive)
      toggleButton_metronome.setOnCheckedChangeListener(togglePlaylistMetronome_onCheckedChangeListener);
    else
      toggleButton_metronome.setOnCheckedChangeListener(toggleMetronome_onCheckedChangeListener);
  }


  /*
  INITIALIZATION METHODS
   */


  private void initializeTextViews(View view) {
    textView_bpm = view.findViewById(R.id.textView_metronome_bpm_value);
    textView_bpm_label = view.findViewById(R.id.textView_metronome_bpm_label);
    textView_tick = view.findViewById(R.id.textView_metronome_tick);
    textView_subtick = view.findViewById(R.id.textView_metronome_subtick);
    textView_tempo = view.findViewById(R.id.textView_metronome_tempo);
    textView_time_signature_notes = view.findViewById(R.id.textView_metronome_time_signature_notes);
    textView_time_signature_base = view.findViewById(R.id.textView_metronome_time_signature_base);

    textView_playlist_prev_song = view.findViewById(R.id.playlist_control_text_prev_song);
    textView_playlist_current_song = view.findViewById(R.id.playlist_control_text_current_song);
    textView_playlist_next_song = view.findViewById(R.id.playlist_control_text_next_song);
    textView_playlist_prev_songpart = view.findViewById(R.id.playlist_control_text_prev_songpart);
    textView_playlist_current_songpart = view.findViewById(R.id.playlist_control_text_current_songpart);
    textView_playlist_next_songpart = view.findViewById(R.id.playlist_control_text_next_songpart);
    textView_playlist_current_bar = view.findViewById(R.id.playlist_control_text_current_bar);
  }

  private void initializeButtons(View view) {
    button_up = view.findViewById(R.id.button_metronome_bpm_up);
    // The first callback changes the tempo on the metronome; the second reports the change through
    // the fragment listener.
    button_up.setOnTouchListener(new RepeatListener(400, 100, v ->
        ContextSingletons.getInstance().metronome().increaseSpeed(), v -> {
      listener.onMetronomeConfigChanged();
        }));
    button_down = view.findViewById(R.id.button_metronome_bpm_down);
    button_down.setOnTouchListener(new RepeatListener(400, 100, v ->
        ContextSingletons.getInstance().metronome().decreaseSpeed(), v -> {
      listener.onMetronomeConfigChanged();
    }));
    toggleButton_metronome = view.findViewById(R.id.toggleButton_metronome_toggle_metronome);
    // Free-mode listener: checking starts and unchecking stops the plain metronome.
    toggleMetronome_onCheckedChangeListener = (buttonView, isChecked) -> {
      Log.d(TAG, "metronome state changed: " + isChecked);
      if (isChecked)
        ContextSingletons.getInstance().metronome().start();
      else
        ContextSingletons.getInstance().metronome().stop();
    };
    togglePlaylistMetronome_onCheckedChangeListener = (buttonView, isChecked) -> {
      Log.d(TAG, "playlist metronome state changed: " + isChecked);
      final PlaylistMetronome playlistMetronome = ContextSingletons.getInstance().playlistMetronome();
      if (isChecked) {
        playlistMetronome.start();
        disablePlaylistControlsWhileRunning();
      } else {
        // On stop the current part is reset and both labels are redrawn; setCurrentSong shows part
        // 0, so the explicit setCurrentSongPart call afterwards restores the actual part.
        playlistMetronome.stop();
        playlistMetronome.resetCurrentSongpart();
        setCurrentSong(playlistMetronome.playlist, playlistMetronome.currentSong);
        setCurrentSongPart(playlistMetronome.playlist,
            playlistMetronome.currentSong,
            playlistMetronome.currentSongPart);
      }
    };
    button_playlist_prev_song = view.findViewById(R.id.metronome_playlist_prev_song);
    button_playlist_prev_song.setOnClickListener(v ->
        ContextSingletons.getInstance().playlistMetronome().prevSong());
    button_playlist_prev_songpart = view.findViewById(R.id.metronome_playlist_prev_songpart);
    button_playlist_prev_songpart.setOnClickListener(v ->
        ContextSingletons.getInstance().playlistMetronome().prevSongPart());
    button_playlist_next_song = view.findViewById(R.id.metronome_playlist_next_song);
    button_playlist_next_song.setOnClickListener(v ->
        ContextSingletons.getInstance().playlistMetronome().nextSong());
    button_playlist_next_songpart = view.findViewById(R.id.metronome_playlist_next_songpart);
    button_playlist_next_songpart.setOnClickListener(v ->
        ContextSingletons.getInstance().playlistMetronome().nextSongPart());
    button_playlist_free_mode = view.findViewById(R.id.metronome_playlist_button_free_mode);
    // Leaving playlist mode goes through the activity rather than calling setPlaylistModeEnabled
    // here directly.
    button_playlist_free_mode.setOnClickListener(v ->
        ContextSingletons.getInstance().activity().setPlaylistModeEnabled(false));
  }

  private void initializeSeekBar(View view) {
    seekBar_volume = view.findViewById(R.id.seekBar_metronome_volume);
    // With a maximum of 100, progress maps to a volume fraction, for example 75 becomes 0.75.
    seekBar_volume.setMax(100);
    onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float newVol = progress / 100f;
        // Config is written even when no sound ticker is active; only GeneratedSoundTicker and
        // WavTicker receive the value, other sound ticker types do not.
        Config.main_volume = newVol;
        Ticker ticker = ContextSingletons.getInstance().tickerProvider().getTicker(TickerType.SOUND);
        if (ticker != null) {
          if (ticker instanceof GeneratedSoundTicker)
            ((GeneratedSoundTicker) ticker).setVolume(newVol);
          else if (ticker instanceof WavTicker)
            ((WavTicker) ticker).setVolume(newVol);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Nothing here
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Nothing here
      }
    };
  }

  private void setStatesBeforeListeners() {
    // The toggle reflects whichever metronome belongs to the current mode.
    if (ContextSingletons.getInstance().activity().playlistModeActive)
      toggleButton_metronome.setChecked(ContextSingletons.getInstance().playlistMetronome().running);
    else
      toggleButton_metronome.setChecked(ContextSingletons.getInstance().metronome().running);
    setBpm(Config.metronome_bpm);
    setTimeSignatureBase(Config.metronome_time_signature_base);
    setTimeSignatureNotes(Config.metronome_time_signature_notes);
    setSubdivisions(Config.metronome_subdivisions);
  }
  private void setStatesAfterListeners() {
    // Truncates when converting, so a stored 0.999 shows as 99.
    seekBar_volume.setProgress((int) (Config.main_volume * 100f));
  }

  private void addListeners() {
    if (ContextSingletons.getInstance().activity().playlistModeActive)
      toggleButton_metronome.setOnCheckedChangeListener(togglePlaylistMetronome_onCheckedChangeListener);
    else
      toggleButton_metronome.setOnCheckedChangeListener(toggleMetronome_onCheckedChangeListener);
    seekBar_volume.setOnSeekBarChangeListener(onSeekBarChangeListener);
  }

  /**
   * For volume changes coming from outside: with the listener detached, setting the progress does
   * not write Config or the tickers, for example 0.5 shows as 50.
   */
  public void setVolumeWithoutListeners(float volume) {
    seekBar_volume.setOnSeekBarChangeListener(null);
    seekBar_volume.setProgress((int) (volume * 100f));
    seekBar_volume.setOnSeekBarChangeListener(onSeekBarChangeListener);
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.d(TAG, "onSaveInstanceState");
    // Marks that the next onStart follows a recreation so open dialogs get shown again.
    isRecreating = true;
    super.onSaveInstanceState(outState);
  }

  private void restoreDialogs() {
    // Uses the activity's support fragment manager, where the dialogs were looked up by their
    // class names as tags.
    FragmentManager fragmentManager = ContextSingletons.getInstance().activity().getSupportFragmentManager();

    // Restore subdivision & time signature dialog
    if (fragmentManager.findFragmentByTag(ChooseSubdivisionDialogFragment.class.getCanonicalName())
        != null)
       showSubdivisionsDialog();
    if (fragmentManager.findFragmentByTag(ChooseTimeSignatureDialogFragment.class.getCanonicalName())
        != null)
      showTimeSignatureDialog();

    // Restore ticker dialog
    if (fragmentManager.findFragmentByTag(ChooseTickerDialogFragment.class.getCanonicalName())
        != null) {

      // Dismiss ticker config dialogs if any
      Fragment f = fragmentManager.findFragmentByTag(SoundTickerPreferencesDialog.class.getCanonicalName());
      if (f != null)
        ((SoundTickerPreferencesDialog)f).dismiss();

      f = fragmentManager.findFragmentByTag(FlashlightTickerPreferencesDialog.class.getCanonicalName());
      if (f != null)
        ((FlashlightTickerPreferencesDialog)f).dismiss();

      f = fragmentManager.findFragmentByTag(VibrationTickerPreferencesDialog.class.getCanonicalName());
      if (f != null)
        ((VibrationTickerPreferencesDialog)f).dismiss();

      showTickerDialog();
    }
  }
}
