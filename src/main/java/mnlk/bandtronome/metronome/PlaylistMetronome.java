package mnlk.bandtronome.metronome;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.playlist.Bar;
import mnlk.bandtronome.playlist.Playlist;
import mnlk.bandtronome.playlist.Repeatable;
import mnlk.bandtronome.playlist.SongPart;
import mnlk.bandtronome.util.Config;

/**
 * Metronome that plays through a playlist, bar by bar.
 */
public class PlaylistMetronome extends Metronome {
    private static final String TAG = PlaylistMetronome.class.getName();

    // playlist persistence
    public Playlist playlist;
    public int currentSong;
    public int currentSongPart;
    /**
     * Counts bars already started in the part, so it is also the index of the next bar to load; 0
     * means none started.
     */
    public int currentBar;
    /**
     * Beats left in the current bar; updateForNextBar loads the next bar when it reaches 0.
     */
    private int repeatTick;
    private List<Bar> songpartBars = new ArrayList<>();
    public int songpartBarsSize = 0;
    private PlaylistListener playlistListener;

    public interface PlaylistListener {
        void onSongStarted(Playlist playlist, int currentSong);
        void onSongPartStarted(Playlist playlist, int currentSong, int currentSongPart);
        void onBarStarted(Playlist playlist, int currentSong, int currentSongPart, int currentSongPartBarsSize, int currentBar);
        void onPlaylistConfigChanged(int currentSong, int currentSongPart, int currentBar);
    }

    public PlaylistMetronome(MetronomeChangeListener metronomeChangeListener, PlaylistListener playlistChangeCallback, TickerProvider tickerProvider) {
        super(metronomeChangeListener, tickerProvider);
        playlistListener = playlistChangeCallback;
    }

    public synchronized void reset() {
        stop();
        playlist = null;
        songpartBars.clear();
        currentSong = 0;
        currentSongPart = 0;
        currentBar = 0;
        repeatTick = 0;
        songpartBarsSize = 0;
    }

    /**
     * Sets a new playlist, positioned at the given song, song part and bar.
     */
    public synchronized void setPlaylist(Playlist playlist, int newCurrentSong, int newCurrentSongPart, int newCurrentBar) {
        this.playlist = playlist;
        songpartBars.clear();
        repeatTick = 0;
        // One past the given index, matching currentBar's count of started bars.
        currentBar = newCurrentBar + 1;

        currentSong = newCurrentSong;
        currentSongPart = newCurrentSongPart;
        // An empty playlist or song leaves no bars and fires no callbacks; the indices must be in
        // range, since get throws otherwise.
        if (playlist.songs.isEmpty() || playlist.songs.get(currentSong).songParts.isEmpty()) {
            return;
        }
        playlistListener.onSongStarted(playlist, currentSong);
        playlistListener.onSongPartStarted(playlist, currentSong, currentSongPart);
        Repeatable<SongPart> songPart = playlist.songs.get(currentSong).songParts.get(currentSongPart);
        songpartBars.addAll(songPart.getBars());
        songpartBarsSize = songpartBars.size();
        Bar bar = songpartBars.get(newCurrentBar);
        playlistListener.onBarStarted(playlist, currentSong, currentSongPart, songpartBars.size(), currentBar);
        setBar(bar);
        repeatTick = bar.timeSignatureNotes;
    }

    /**
     * Sets a playlist.
     * @param playlist
     */
    public synchronized void setPlaylist(Playlist playlist) {
        // Reports end reached to the listener and drops pending subticks.
        stop(true, true);
        this.playlist = playlist;
        currentSong = 0;
        currentSongPart = 0;
        currentBar = 0;
        songpartBars.clear();
        repeatTick = 0;
        if (playlist.songs.isEmpty() || playlist.songs.get(0).songParts.isEmpty()) {
            return;
        }
        updateForCurrentSongAndPart();
        playlistListener.onSongStarted(playlist, currentSong);
    }

    public synchronized boolean resetPlaylistIfNecessary() {
        // Returns false only when there is nothing to play, after a full reset; an out-of-range
        // song or part rewinds to the start.
        if (playlist == null || playlist.songs.isEmpty()) {
            reset();
            return false;
        }
        if (playlist.songs.size() <= currentSong) {
            currentSong = 0;
            currentSongPart = 0;
            currentBar = 0;
            updateForCurrentSongAndPart();
            return true;
        }
        if (playlist.songs.get(currentSong).songParts.size() <= currentSongPart) {
            currentSongPart = 0;
            currentBar = 0;
            updateForCurrentSongAndPart();
            return true;
        }
        return true;
    }

    /**
     * Loads the part's first bar as current. Indices are used unchecked, so the part must exist
     * and have bars.
     */
    private synchronized void updateForCurrentSongAndPart() {
        songpartBars.clear();
        currentBar = 0;
        Repeatable<SongPart> songPart = playlist.songs.get(currentSong).songParts.get(currentSongPart);
        songpartBars.addAll(songPart.getBars());
        songpartBarsSize = songpartBars.size();
        Bar bar = songpartBars.get(currentBar);
        currentBar++;
        playlistListener.onBarStarted(playlist, currentSong, currentSongPart, songpartBars.size(), currentBar);
        setBar(bar);
        repeatTick = bar.timeSignatureNotes;
    }

    public synchronized void resetCurrentSongpart() {
        if (!running) {
            updateForCurrentSongAndPart();
            playlistListener.onPlaylistConfigChanged(currentSong, currentSongPart, 0);
        }
    }

    public synchronized void nextSong() {
        // No bounds check; the caller must know that a next song exists.
        currentSong++;
        currentSongPart = 0;
        updateForCurrentSongAndPart();
        playlistListener.onSongStarted(playlist, currentSong);
        playlistListener.onPlaylistConfigChanged(currentSong, currentSongPart, 0);
    }

    public synchronized void prevSong() {
        currentSong--;
        currentSongPart = 0;
        updateForCurrentSongAndPart();
        playlistListener.onSongStarted(playlist, currentSong);
        playlistListener.onPlaylistConfigChanged(currentSong, currentSongPart, 0);
    }

    public synchronized void nextSongPart() {
        currentSongPart++;
        updateForCurrentSongAndPart();
        playlistListener.onSongPartStarted(playlist, currentSong, currentSongPart);
        playlistListener.onPlaylistConfigChanged(currentSong, currentSongPart, 0);
    }

    public synchronized void prevSongPart() {
        currentSongPart--;
        updateForCurrentSongAndPart();
        playlistListener.onSongPartStarted(playlist, currentSong, currentSongPart);
        playlistListener.onPlaylistConfigChanged(currentSong, currentSongPart, 0);
    }

    @Override
    public synchronized void startAt(final long clock, final boolean beginAtNextBar) {
        if (running) {
            return;
        }
        running = true;
        long currentTime = SystemClock.uptimeMillis();

        listener.onMetronomeStateChanged(true, clock, false);
        int ticks = (int) Math.floor((clock - currentTime) / tickDurationMillis);

        startTickers();

        if (beginAtNextBar && ticks > 0) {
            currentTick = Config.metronome_time_signature_notes - ticks;
            // Lead-in beats count repeatTick down, so the next bar loads on the beat at clock;
            // e.g. 4 notes and 2 ticks give repeatTick 2.
            repeatTick = Config.metronome_time_signature_notes - currentTick;
            tickHandler.sendEmptyMessageAtTime(0, (clock - (ticks * tickDurationMillis)));
        } else {
            currentTick = Config.metronome_time_signature_notes;
            nextTickClock = clock;
            tickHandler.sendEmptyMessageAtTime(0, clock);
        }
    }

    /**
     * handle a metronome beat, scheduling the next one
     *
     * This works by doing the work needed for this tick, then scheduling the next tick to happen
     * some n milliseconds in the future, by passing a particular system clock uptimeMillis.
     *
     * @param clock at which system clock time (returned from SystemClock.uptimeMillis) is the beat
     * occurring at.
     */
    @Override
    protected synchronized void runTick(long clock) {
        if (!running) {
            return;
        }

        updateTick();

        resetSubtick();

        runTickers(currentTick);

        // setup & start subticks
        scheduleSubticks(clock);

        // Runs before nextTickClock is computed, so a bar change on this beat sets the gap to the
        // next tick. If it stops at the end, the tick posted below is dropped by the running
        // check.
        updateForNextBar();

        nextTickClock = (clock + tickDurationMillis);

        // schedule the next runTick at the next tick clock
        // in effect, this results in a repeating tick at an interval of tickDurationMillis
        tickHandler.sendEmptyMessageAtTime(0, nextTickClock + manualOffset);
        // If the user has elected to "nudge" the beat as a one-off, then the offset is applied on top
        // of the regular tick interval, then reset before the next tick.
        manualOffset = 0;
    }

    @Override
    public synchronized long getNextFirstTickClock() {
        int repeatAdjustments = 0;
        if (!songpartBars.isEmpty() && running) {
            repeatAdjustments = songpartBars.get(currentBar - 1).timeSignatureNotes - currentTick;
        }
        return nextTickClock + (repeatAdjustments * tickDurationMillis);
    }

    /**
     * determine if we should advance for the next bar
     */
    private synchronized void updateForNextBar() {
        Log.d(TAG, "updateForNextBar: " + currentSong + ", " + currentSongPart + ", " + currentBar + ", repeat " + repeatTick);
        // A null playlist stops at once; there is nothing to rewind to.
        if (playlist == null) {
            stop(true, false);
            return;
        }

        // Bar finished: move on to the next part, or to the next song's first part, once this part
        // is used up or empty.
        if (repeatTick <= 0) {
            if (songpartBars.isEmpty() || songpartBars.size() == currentBar) {
                if (currentSongPart + 1 >= playlist.songs.get(currentSong).songParts.size()) {
                    currentSongPart = 0;
                    currentSong++;
                    playlistListener.onSongStarted(playlist, currentSong);
                } else {
                    currentSongPart++;
                    playlistListener.onSongPartStarted(playlist, currentSong, currentSongPart);
                }
                Repeatable<SongPart> songPart = playlist.songs.get(currentSong).songParts.get(currentSongPart);
                songpartBars.clear();
                currentBar = 0;
                songpartBars.addAll(songPart.getBars());
                songpartBarsSize = songpartBars.size();
            }
            Bar bar = songpartBars.get(currentBar);
            currentBar++;
            playlistListener.onBarStarted(playlist, currentSong, currentSongPart, songpartBarsSize, currentBar);
            setBar(bar);
            repeatTick = bar.timeSignatureNotes;
        }
        // Stops on the last beat of the last bar of the final part of the final song, so no
        // further bar is loaded. This runs after the bar is loaded, so a one-beat final bar ends too.
        if (currentBar == songpartBars.size() &&
                currentSong + 1 == playlist.songs.size() &&
                currentSongPart + 1 == playlist.songs.get(currentSong).songParts.size() &&
                repeatTick == 1) {
            stopAtEnd();
            return;
        }
        // Last beat of the bar: take the next bar's subdivisions and base now, so the subticks
        // scheduled on its first beat already use them.
        if (repeatTick == 1) {
            // prepare to swap into next subdivision style early.
            int newTimeSignatureBase;
            int newSubdivisions;
            // Like setBar(), but without changing the bpm, so the subticks of the
            // next bar are already scheduled with its settings.
            Bar bar = null;
            // Looks ahead in this part, then the next part, then the next song; past the final
            // song nothing changes.
            if (currentBar < songpartBars.size()) {
                bar = songpartBars.get(currentBar);
            } else if (currentSongPart < (playlist.songs.get(currentSong)).songParts.size() - 1) {
                bar = playlist.songs.get(currentSong).songParts.get(currentSongPart + 1).getBars().get(0);
            } else if (currentSong < playlist.songs.size() - 1) {
                bar = playlist.songs.get(currentSong + 1).songParts.get(0).getBars().get(0);
            }
            if (bar != null) {
                newTimeSignatureBase = bar.timeSignatureBase;
                newSubdivisions = bar.subdivisions;
                currentSubdivisions = newSubdivisions;
                currentTimeSignatureBase = newTimeSignatureBase;
                int wholeNoteMillis = ((60000 / bar.bpm) * 4);
                // Same formula as setBpm, using the next bar's bpm; e.g. 120 bpm, base 4 and 2
                // subdivisions give 2000/4/2*4/4 = 250 ms. tickDurationMillis stays as it is until
                // setBar.
                subtickDurationMillis = wholeNoteMillis / newTimeSignatureBase / newSubdivisions * newTimeSignatureBase / 4;
            }
        }
        // Decremented after the checks, so a value of 1 above means the bar's final beat.
        repeatTick--;
    }

    private void setBar(Bar bar) {
        // setTimeSignatureBase recomputes subdivisions and durations, then the bar's own
        // subdivisions override the rescaled value.
        setBpm(bar.bpm);
        setTimeSignatureNotes(bar.timeSignatureNotes);
        setTimeSignatureBase(bar.timeSignatureBase);
        setSubDivisions(bar.subdivisions);
    }

    private synchronized void stopAtEnd() {
        // Subticks already posted for the final beat still sound.
        stop(true, false);
        // Rewinds to the first bar of the first song so a later start begins at the top.
        currentSong = 0;
        currentSongPart = 0;
        currentBar = 0;
        playlistListener.onSongStarted(playlist, 0);
        updateForCurrentSongAndPart();
    }
}
