/*
 * Creates, caches and tracks the metronome's tickers. getTicker builds at most one instance per
 * implementing class and reuses it, so one object can be registered both as a main ticker and as a
 * sub ticker. The add and remove methods keep the main and sub maps, Config's active-type lists
 * and the registered listeners in step. A removed ticker is destroyed and dropped from the cache
 * only once its type is in neither map, and destroy tears down every cached instance.
 */
package mnlk.bandtronome.metronome.ticker;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.util.Config;

public class TickerProvider {
    private static final String TAG = TickerProvider.class.getName();

    private final Map<TickerType, MainTicker> maintickers = new HashMap<TickerType, MainTicker>();
    private final Map<TickerType, SubTicker> subtickers = new HashMap<TickerType, SubTicker>();
    private final Set<TickerChangeListener> listeners = new HashSet<TickerChangeListener>();
    /**
     * The cache is keyed by implementing class, not by TickerType, so the two wav sound settings
     * both map to WavTicker.class and share one entry.
     */
    private final Map<Class<? extends Ticker>, Ticker> tickerInstances = new HashMap<Class<? extends Ticker>, Ticker>();


    public interface TickerChangeListener {
        void onMainTickersChanged(TickerType tickerType);

        void onSubTickersChanged(TickerType tickerType);
    }

    /**
     * Looks up the cache by the class getTickerClass picks for this type and API level.
     * getTickerClass throws IllegalArgumentException for IMAGE, BACKGROUND and any SOUND setting
     * it does not handle, before any ticker is built.
     */
    public Ticker getTicker(TickerType tickerType) throws TickerException {
        Class<? extends Ticker> tickerClass = getTickerClass(tickerType);
        Ticker ticker = tickerInstances.get(tickerClass);
        if (ticker != null) {

            // A cached WavTicker may have been built for the other wav sound. updateSound switches
            // it to the current Config.ticker_sound_type, e.g. from CLAVE to WOOD_BLOCK once the
            // setting is WAV_WOOD_BLOCK.
            if (ticker instanceof WavTicker) {
                ((WavTicker)ticker).updateSound(Config.ticker_sound_type);
            }
            return ticker;
        }

        switch (tickerType) {
            case FLASHLIGHT:
                // The class built here must match the one getTickerClass returns for this SDK
                // level, because the cache stores the instance under that class and destroyTicker
                // removes it by the instance's runtime class.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ticker = new FlashlightTicker();
                } else {
                    ticker = new FlashlightLegacyTicker();
                }
                break;
            case NOTIFICATION_LED:
                ticker = new NotificationLedTicker();
                break;
            case IMAGE:
            case BACKGROUND:
                throw new IllegalArgumentException("Unsupported tickerType");
            case SOUND:
                switch (Config.ticker_sound_type) {
                    case WAV:
                        ticker = new WavTicker(WavTicker.Sound.CLAVE);
                        break;
                    case WAV_WOOD_BLOCK:
                        ticker = new WavTicker(WavTicker.Sound.WOOD_BLOCK);
                        break;
                    case GENERATED:
                        ticker = new GeneratedSoundTicker();
                        break;
                    default:
                        break;
                }
                break;
            case TEXT:
                ticker = new TextTicker();
                break;
            case VIBRATION:
                ticker = new VibrationTicker(ContextSingletons.getInstance().activity());
                break;
            default:
                throw new IllegalArgumentException("Unknown tickerType");
        }

        tickerInstances.put(tickerClass, ticker);
        return ticker;
    }

    /**
     * Maps a type to the class used as the cache key; for FLASHLIGHT the class depends on whether
     * the device runs API 23 (M) or later.
     */
    private Class<? extends Ticker> getTickerClass(TickerType tickerType) {
        switch (tickerType) {
            case FLASHLIGHT:
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return FlashlightTicker.class;
               } else {
                   return FlashlightLegacyTicker.class;
               }
            case NOTIFICATION_LED:
                return NotificationLedTicker.class;
            case SOUND:
                switch (Config.ticker_sound_type) {
                    case WAV:
                    case WAV_WOOD_BLOCK:
                        return WavTicker.class;
                    case GENERATED:
                        return GeneratedSoundTicker.class;
                    default:
                        break;
                }
                break;
            case TEXT:
                return TextTicker.class;
            case VIBRATION:
                return VibrationTicker.class;
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown tickerType");
    }

    /**
     * Replaces any ticker already registered for this type, records the type in Config's active
     * list and notifies every listener.
     */
    public void addMainTicker(TickerType tickerType, MainTicker ticker) {
        Log.d(TAG, "Adding mainticker of type " + tickerType.name() + " to metronome");
        maintickers.put(tickerType, ticker);
        Config.main_active_maintickers.add(tickerType);
        notifyMainTickersChanged(tickerType);
    }

    public void addSubTicker(TickerType tickerType, SubTicker ticker) {
        Log.d(TAG, "Adding subticker of type " + tickerType.name() + " to metronome");
        subtickers.put(tickerType, ticker);
        Config.main_active_subtickers.add(tickerType);
        notifySubTickersChanged(tickerType);
    }

    public MainTicker getMainTicker(TickerType tickerType) {
        return maintickers.get(tickerType);
    }

    public SubTicker getSubTicker(TickerType tickerType) {
        return subtickers.get(tickerType);
    }

    /**
     * Listeners are told of the change even when no ticker was registered for the type; the
     * removed ticker is destroyed only after that.
     */
    public void removeMainTicker(TickerType mainTickerType) {
        MainTicker removed = maintickers.remove(mainTickerType);
        Config.main_active_maintickers.remove(mainTickerType);
        notifyMainTickersChanged(mainTickerType);
        if (removed != null) {
            destroyTicker(removed, mainTickerType);
        }
    }

    public void removeSubTicker(TickerType subTickerType) {
        SubTicker removed = subtickers.remove(subTickerType);
        Config.main_active_subtickers.remove(subTickerType);
        notifySubTickersChanged(subTickerType);
        if (removed != null) {
            destroyTicker(removed, subTickerType);
        }
    }

    /**
     * Runs after the type has been removed from one map. If the type is still in the other map,
     * the shared instance stays alive and cached; e.g. a WavTicker removed as main ticker while
     * still a sub ticker is destroyed only once removeSubTicker is called too.
     */
    private void destroyTicker(Ticker ticker, TickerType tickerType) {
        if (!isTickerActive(tickerType)) {
            ticker.destroy();
            tickerInstances.remove(ticker.getClass());
        }
    }

    /**
     * Returns copies, so callers can iterate while tickers are added or removed.
     */
    public List<MainTicker> getMaintickers() {
        return new LinkedList<>(maintickers.values());
    }

    public List<SubTicker> getSubtickers() {
        return new LinkedList<>(subtickers.values());
    }


    public boolean isMainTickerActive(TickerType mainTickerType) {
        return maintickers.containsKey(mainTickerType);
    }

    public boolean isSubTickerActive(TickerType subTickerType) {
        return subtickers.containsKey(subTickerType);
    }

    private boolean isTickerActive(TickerType tickerType) {
        return isMainTickerActive(tickerType) || isSubTickerActive(tickerType);
    }

    private void notifyMainTickersChanged(TickerType tickerType) {
        for (TickerChangeListener listener : listeners) {
            listener.onMainTickersChanged(tickerType);
        }
    }

    private void notifySubTickersChanged(TickerType tickerType) {
        for (TickerChangeListener listener : listeners) {
            listener.onSubTickersChanged(tickerType);
        }
    }

    public void registerListener(TickerChangeListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(TickerChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each cached instance is destroyed once even if it serves as both a main and a sub ticker.
     * Listeners and Config's active lists are left as they are.
     */
    public void destroy() {
        for (Ticker ticker : tickerInstances.values()) {
            ticker.destroy();
        }
        maintickers.clear();
        subtickers.clear();
        tickerInstances.clear();
    }
}
