package mnlk.bandtronome.metronome;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mnlk.bandtronome.metronome.ticker.GeneratedSoundTicker;
import mnlk.bandtronome.metronome.ticker.MainTicker;
import mnlk.bandtronome.metronome.ticker.SubTicker;
import mnlk.bandtronome.metronome.ticker.Ticker;
import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.network.Server;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

/**
 * Logic for a metronome, driven by handler threads.
 *
 * ticks are only core logic, sound is handled outside this class.
 */
public class Metronome implements TickerProvider.TickerChangeListener {
    private static final String TAG = Metronome.class.getName();

    /**
     * Flipped only by startAt and stop; runTick drops any tick message delivered after it turns
     * false.
     */
    public boolean running;
    /**
     * Stays 0 until setBpm runs, and startAt divides by it, so setBpm must be called before
     * starting.
     */
    public int tickDurationMillis = 0;
    public int subtickDurationMillis = 0;
    protected int currentTick = 0;
    protected int currentSubtick = 0;
    protected long nextTickClock = 0;
    // one-off offset applied to the next scheduled tick
    public long manualOffset = 0;
    protected int currentSubdivisions = 0;
    protected int currentTimeSignatureBase = 0;

    protected MetronomeChangeListener listener;

    protected List<MainTicker> maintickerList;
    protected List<SubTicker> subtickerList;

    protected ExecutorService executorService;

    private TickerProvider tickerProvider;

    private HandlerThread tickThread;
    private HandlerThread subtickThread;

    protected Handler tickHandler;
    protected Handler subtickHandler;

    static final Comparator<Ticker> TICKER_COMPARATOR = (o1, o2) -> {
        // Make sure WAV and generated sounds are first in the list.
        return (!(o1 instanceof WavTicker)) && (!(o1 instanceof GeneratedSoundTicker)) ? 1 : -1;
    };


    protected void updateTick() {
        // Cycles 1..notes: with 4 notes, 0 becomes 1, 3 becomes 4 and 4 wraps to 1. A currentTick
        // of 0 means no beat has played yet.
        currentTick = currentTick % Config.metronome_time_signature_notes + 1;
    }

    protected void updateSubtick() {
        currentSubtick = currentSubtick + 1;
    }

    protected void resetSubtick() {
        currentSubtick = 0;
    }

    public void setListener(MetronomeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Schedule the metronome to start with its next beat.
     */
    public void start() {
        if(Server.INSTANCE == null) {
            startAt(SystemClock.uptimeMillis(), false);
        } else {
            // when on the server, start in 50ms
            startAt(SystemClock.uptimeMillis() + Constants.METRONOME_START_DELAY, false);
        }
    }

    /**
     * Start the metronome at a specific clock.
     *
     * Start its next beat at or after the given clock.
     *
     * @param clock SystemClock.uptimeMillis compatible monotonic clock.
     * @param beginAtNextBar start at the beginning of the next bar if true, otherwise begin at the next tick
     */
    public synchronized void startAt(final long clock, final boolean beginAtNextBar) {
        if (running) {
            return;
        }
        running = true;
        long currentTime = SystemClock.uptimeMillis();

        // The listener is told at once, before any tick is scheduled, even when clock lies in the
        // future.
        listener.onMetronomeStateChanged(true, clock, false);
        // Whole ticks between now and clock, truncated; e.g. clock 1200 ms ahead at 500 ms per
        // tick gives 2.
        int ticks = (int) Math.floor((clock - currentTime) / tickDurationMillis);

        startTickers();

        if (beginAtNextBar && ticks > 0) {
            // Lead-in: with 4 notes and 2 ticks, currentTick is 2, so the beats at clock-1000 and
            // clock-500 count 3 and 4 and beat 1 falls on clock.
            currentTick = Config.metronome_time_signature_notes - ticks;
            tickHandler.sendEmptyMessageAtTime(0, (clock - (ticks * tickDurationMillis)));
        } else {
            // The first beat runs on the tick thread at clock, which then anchors its subticks and
            // the next tick. Until then clock is the next first tick, and the count wraps to 1 on it.
            currentTick = Config.metronome_time_signature_notes;
            nextTickClock = clock;
            tickHandler.sendEmptyMessageAtTime(0, clock);
        }
    }

    /**
     * atEnd is only passed to the listener. With interruptRunningTick false, subticks already
     * posted for the current beat still sound.
     */
    public synchronized void stop(boolean atEnd, boolean interruptRunningTick) {
        if (!running) {
            return;
        }
        listener.onMetronomeStateChanged(false, 0, atEnd);
        running = false;
        tickHandler.removeMessages(0);
        if (interruptRunningTick) {
            subtickHandler.removeMessages(0);
        }
        stopTickers();
    }

    /**
     * Stop the metronome, dropping any pending subticks.
     */
    public synchronized void stop() {
        stop(false, true);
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
    protected synchronized void runTick(long clock) {
        // A tick message posted before stop can still be delivered; this drops it.
        if (!running) {
            return;
        }

        updateTick();

        resetSubtick();

        // Built from the scheduled clock rather than the current time, so handler latency does not
        // add up to drift.
        nextTickClock = (clock + tickDurationMillis);

        runTickers(currentTick);

        // setup & start subticks
        scheduleSubticks(clock);

        // schedule the next runTick at the next tick clock
        // in effect, this results in a repeating tick at an interval of tickDurationMillis
        tickHandler.sendEmptyMessageAtTime(0, nextTickClock + manualOffset);
        // If the user has elected to "nudge" the beat as a one-off, then the offset is applied on top
        // of the regular tick interval, then reset before the next tick.
        manualOffset = 0;
    }

    public synchronized long getNextFirstTickClock() {
        // Time of the next beat 1: with 4 notes and currentTick 2, ticks 3 and 4 fall at
        // nextTickClock and one tick later, and beat 1 at nextTickClock plus 2 ticks.
        return nextTickClock + ((Config.metronome_time_signature_notes - currentTick) * tickDurationMillis);
    }

    /**
     * setup & start subticks
     *
     * this has to be cheap - it runs in the tick handling loop, so the faster
     * we can get out of here, the better
     *
     * basically run subticks by posting messages
     *
     * @param clock the current clock as of this tick, to be used as 0 to start calculating
     *              delay in the future at which the subticks should occur at.
     */
    protected void scheduleSubticks(long clock) {
        // Starts at 1 because the main tick covers position 0. Integer count: 4 subdivisions give
        // 3 subticks in base 4 and 1 in base 8; 3 subdivisions in base 8 give none.
        for (int i = 1; i < ((currentSubdivisions * 4) / currentTimeSignatureBase); i++) {
            subtickHandler.sendEmptyMessageAtTime(0, (subtickDurationMillis * i) + clock);
        }
    }

    /**
     * process a subtick
     * this is very cheap too
     */
    private void runSubtick() {
        // Not synchronized; runs on the subtick thread. The first subtick after a beat is 1, since
        // runTick reset it to 0.
        updateSubtick();
        runSubtickers(currentSubtick);
    }

    public void increaseSpeed() {
        setBpm(Config.metronome_bpm + 1);
    }

    public void decreaseSpeed() {
        setBpm(Config.metronome_bpm - 1);
    }

    public void setBpmAndResync(int metronome_bpm, long resyncClock, int timeSignatureBase, int timeSignatureNotes) {
        // Pending ticks are dropped first so the old grid does not keep firing alongside the
        // resynced one.
        tickHandler.removeMessages(0);
        setBpm(metronome_bpm);
        // setTimeSignatureBase recomputes the durations from the bpm just stored, and resync reads
        // the notes set next.
        setTimeSignatureBase(timeSignatureBase);
        setTimeSignatureNotes(timeSignatureNotes);
        resync(resyncClock);
    }

    /**
     * Re-schedules the ticks so they line up with the given clock.
     *
     * @param resyncClock - the time that we should sync to
     */
    private void resync(long resyncClock) {
        // Whole ticks elapsed since resyncClock; e.g. 1250 ms elapsed at 500 ms per tick gives 2,
        // so with 4 notes currentTick is 2 and the message is timed 250 ms ago, on resyncClock's
        // grid.
        int offset = (int) Math.floor((SystemClock.uptimeMillis() - resyncClock) / tickDurationMillis);
        currentTick = (Config.metronome_time_signature_notes + offset) % Config.metronome_time_signature_notes;
        long correctedResyncClock = resyncClock + (offset * tickDurationMillis);
        Message msg = Message.obtain(tickHandler, 0, correctedResyncClock);
        // Delivered at once when in the past; TickHandler uses getWhen(), not the Long in obj, as
        // the tick clock.
        tickHandler.sendMessageAtTime(msg, correctedResyncClock);
    }

    /**
     * set bpm
     * may set bpm
     */
    public void setBpm(int metronome_bpm) {
        // Values outside 10..500 are ignored without notifying the listener.
        if (metronome_bpm >= Constants.BPM_LOWER_LIMIT && metronome_bpm <= Constants.BPM_UPPER_LIMIT) {
            Config.metronome_bpm = metronome_bpm;
            // In base 4 one tick is 60000/bpm ms; e.g. 120 bpm gives 500 ms in base 4 and 250 ms
            // in base 8.
            int wholeNoteMillis = ((60000 / metronome_bpm) * 4);
            tickDurationMillis = (wholeNoteMillis / currentTimeSignatureBase);
            // Subtick length is relative to a quarter note, in integer steps: a 250 ms tick, 4
            // subdivisions and base 8 give 250/4=62, then *8/4 = 124 ms.
            subtickDurationMillis = tickDurationMillis / currentSubdivisions * currentTimeSignatureBase / 4;
        } else {
            return;
        }
        listener.onBpmChanged(metronome_bpm);
    }

    public void setSubDivisions(int subdivisions) {
        Config.metronome_subdivisions = subdivisions;
        currentSubdivisions = subdivisions;
        subtickDurationMillis = tickDurationMillis / subdivisions * currentTimeSignatureBase / 4;
        listener.onSubdivisionsChanged(subdivisions);
    }

    public void setTimeSignatureNotes(int timeSignatureNotes) {
        Config.metronome_time_signature_notes = timeSignatureNotes;
        listener.onTimeSignatureNotesChanged(timeSignatureNotes);
    }

    /**
     * Sets the currentTimeSignatureBase and does the required recalculations
     * @param timeSignatureBase
     */
    public void setTimeSignatureBase(int timeSignatureBase) {
        Config.metronome_time_signature_base = timeSignatureBase;
        currentTimeSignatureBase = timeSignatureBase;

        // re-scale the subdivisions if required for the new time signature base
        int updatedSubdivisions = Utils.getUpdatedSubdivisionsIfRequired(Config.metronome_subdivisions, timeSignatureBase);
        // Computed from the old tick length; the setBpm call below redoes both durations for the
        // new base.
        setSubDivisions(updatedSubdivisions);

        // recalculate everything after change
        setBpm(Config.metronome_bpm);
        listener.onTimeSignatureBaseChanged(timeSignatureBase);
    }

    public void destroy() {
        // Handlers and threads are nulled, so nothing that posts messages may be called on this
        // instance afterwards.
        running = false;

        tickHandler.removeCallbacksAndMessages(null);
        tickThread.getLooper().quit();
        tickThread.quit();

        subtickHandler.removeCallbacksAndMessages(null);
        subtickThread.getLooper().quit();
        subtickThread.quit();

        tickHandler = null;
        tickThread = null;
        subtickHandler = null;
        subtickThread = null;

        maintickerList.clear();
        subtickerList.clear();
    }

    public interface MetronomeChangeListener {
        /**
         * Called to indicate the metronome has been started (or stopped).
         *
         * For calls to start at a specific time, this method is called immediately, even if the
         * requested start time is some time in the future.
         *
         * @param clock if start = true, then clock is the system clock (SystemClock.uptimeMillis)
         *              compatible time (in millis) at which the metronome is running to start at
         *              (beginning of next beat).
         * @param endReached - the last bar just finished, or has been stopped.
         */
        void onMetronomeStateChanged(boolean start, long clock, boolean endReached);

        void onBpmChanged(int bpm);

        void onTimeSignatureNotesChanged(int newTimeSignatureNotes);

        void onTimeSignatureBaseChanged(int newTimeSignatureBase);

        void onSubdivisionsChanged(int newSubdivisions);
    }

    /**
     * Ticks and subticks run on separate max-priority loopers so subticks are not queued behind
     * tick work. The ticker lists stay unsorted until the provider reports a change.
     */
    public Metronome(MetronomeChangeListener listener, TickerProvider tickerProvider) {
        this.listener = listener;
        maintickerList = tickerProvider.getMaintickers();
        subtickerList = tickerProvider.getSubtickers();
        executorService = Executors.newCachedThreadPool();
        this.tickerProvider = tickerProvider;
        tickerProvider.registerListener(this);

        tickThread = new HandlerThread("TickThread");
        tickThread.setPriority(Thread.MAX_PRIORITY);
        tickThread.start();

        subtickThread = new HandlerThread("SubTickThread");
        subtickThread.setPriority(Thread.MAX_PRIORITY);
        subtickThread.start();

        tickHandler = new TickHandler(this, tickThread.getLooper());
        subtickHandler = new SubTickHandler(this, subtickThread.getLooper());

        // Read before any setBpm, which divides by both, so both must be nonzero in Config.
        currentSubdivisions = Config.metronome_subdivisions;
        currentTimeSignatureBase = Config.metronome_time_signature_base;

        // Send a few ignored messages through both handlers to warm up their loopers.
        for (int i = 0; i < 5; i++) {
            // Both handlers ignore what 99.
            tickHandler.sendEmptyMessageAtTime(99, SystemClock.uptimeMillis());
            subtickHandler.sendEmptyMessageAtTime(99, SystemClock.uptimeMillis());
        }
    }

    protected void startTickers() {
        // A set, so a ticker in both lists is started only once.
        Set<Ticker> allTickers = new HashSet<>(maintickerList);
        allTickers.addAll(subtickerList);
        for (Ticker t : allTickers) {
            t.start();
        }
    }

    protected void stopTickers() {
        Set<Ticker> allTickers = new HashSet<>(maintickerList);
        allTickers.addAll(subtickerList);
        for (Ticker t : allTickers) {
            t.stop();
        }
    }

    protected void runTickers(int beat) {
        for(MainTicker m : maintickerList) {
            // Sound work goes to the pool so the tick thread returns quickly; sub-tickers that opt
            // in also fire on the main tick.
            executorService.execute(m.getMainTicker(beat));
        }
        for(SubTicker s : subtickerList) {
            if(s.runSubTickerOnMainTick()) {
                executorService.execute(s.getSubTicker(beat));
            }
        }
    }

    private void runSubtickers(int beat) {
        for(SubTicker s : subtickerList) {
            executorService.execute(s.getSubTicker(beat));
        }
    }

    @Override
    public void onMainTickersChanged(TickerType type) {
        this.maintickerList = tickerProvider.getMaintickers();
        // The list returned by the provider is sorted in place.
        Collections.sort(maintickerList, TICKER_COMPARATOR);
    }

    @Override
    public void onSubTickersChanged(TickerType type) {
        this.subtickerList= tickerProvider.getSubtickers();
        Collections.sort(this.subtickerList, TICKER_COMPARATOR);
    }

    private static class TickHandler extends Handler {
        private Metronome metronome;

        private TickHandler(Metronome metronome, Looper looper) {
            super(looper);
            this.metronome = metronome;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The scheduled time, not the time the message actually ran, so late delivery does
                // not push later ticks.
                metronome.runTick(msg.getWhen());
            }
        }
    }

    private static class SubTickHandler extends Handler {
        private Metronome metronome;

        private SubTickHandler(Metronome metronome, Looper looper) {
            super(looper);
            this.metronome = metronome;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                metronome.runSubtick();
            }
        }
    }
}
