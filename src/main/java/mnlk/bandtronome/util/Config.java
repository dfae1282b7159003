/*
 * Holds the app's settings and run state as mutable static fields that any code reads and writes
 * directly, with the field initializers serving as first-run defaults. restoreUserSettings copies
 * each stored preference over its field, falling back to the field's current value when the key is
 * absent, and storeUserSettings writes the same fields back under the same keys from Constants.
 * Both go through the preferences of the activity held by ContextSingletons, so they can run only
 * once that activity is available. Some fields, such as those in the temporary section, are kept
 * only in memory and start from their initializers in every process.
 */
package mnlk.bandtronome.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.metronome.ticker.SoundTickerType;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.network.NetworkType;

/**
 * Every member is static, so one copy of each setting is shared by the whole process and there is
 * no instance state.
 */
public class Config {
    // -------------------------- MAIN --------------------------
    public static float main_volume = 1f;
    /**
     * Double-brace initialization builds an anonymous HashSet subclass holding TEXT and SOUND;
     * restoreUserSettings reassigns this field, so code should read the field again after a
     * restore rather than keep the earlier set.
     */
    public static Set<TickerType> main_active_maintickers = new HashSet<TickerType>() {{ add(TickerType.TEXT); add(TickerType.SOUND); }};
    public static Set<TickerType> main_active_subtickers = new HashSet<TickerType>() {{ add(TickerType.TEXT); add(TickerType.SOUND); }};
    public static boolean main_screen_on = true;
    public static int main_number_of_app_runs = 0;
    public static long main_time_app_used = 0;
    public static boolean main_is_supporter = false;
    public static boolean main_use_dark_theme = true;
    public static boolean main_shutting_down = false;
    public static int main_rate_app_dialog_shown_last = 0;
    public static boolean main_has_crashed_once = false;
    /**
     * Never assigned here, so it stays at int's default 0 until other code sets it, and it is
     * neither stored nor restored.
     */
    public static int main_icon_tint;

    // -------------------------- METRONOME --------------------------
    public static int metronome_bpm = 120;
    /**
     * Metronome values are restored exactly as stored, without range checks against
     * BPM_LOWER_LIMIT and BPM_UPPER_LIMIT (10 to 500); the bpm default of 120 lies inside that
     * range.
     */
    public static int metronome_subdivisions = 1;
    public static int metronome_time_signature_base = 4;
    public static int metronome_time_signature_notes = 4;

    // -------------------------- TICKER SOUND --------------------------
    public static float ticker_sound_volume_main = 0.8f;
    public static float ticker_sound_volume_main_first = 1;
    public static float ticker_sound_volume_sub = 0.6f;
    /**
     * Tone values are note numbers that fall within TICKER_SOUND_NOTE_MIN to TICKER_SOUND_NOTE_MAX
     * (60 to 107); the defaults 76, 80 and 74 all lie inside it.
     */
    public static int ticker_sound_tone_main = 76; // E5 659Hz
    public static int ticker_sound_tone_main_first = 80; // G#5 830Hz
    public static int ticker_sound_tone_sub = 74; // D5 587Hz
    public static boolean ticker_sound_accent_first = true;
    public static boolean ticker_sound_accent_sub = true;
    /**
     * Persisted by its enum name(), so renaming a SoundTickerType constant leaves values stored
     * under the old name unreadable by valueOf.
     */
    public static SoundTickerType ticker_sound_type = SoundTickerType.WAV;

    // -------------------------- TICKER VIBRATION LENGTH --------------------------
    public static float ticker_vibration_length_amount = 0.1f;
    /**
     * Min and max are longs and must stay longs: they are written with putLong and read with
     * getLong, and SharedPreferences throws ClassCastException when a key holds a different type
     * than the getter asks for.
     */
    public static long ticker_vibration_length_min = 10;
    public static long ticker_vibration_length_max = 100;
    public static float ticker_vibration_length_modifier_first = 1.3f;

    // -------------------------- TICKER FLASHLIGHT LENGTH --------------------------
    public static float ticker_flashlight_length_amount = 0.1f;
    public static long ticker_flashlight_length_min = 10;
    public static long ticker_flashlight_length_max = 100;
    public static float ticker_flashlight_length_modifier_first = 1.3f;

    // -------------------------- NETWORK --------------------------
    public static NetworkType network_server_type = NetworkType.UNSET;
    /**
     * UNSET is the initial value of both network types; like the sound type, they round-trip
     * through name() and valueOf.
     */
    public static NetworkType network_client_type = NetworkType.UNSET;
    /**
     * client_manual_offset and gui_scale are not written by storeUserSettings, so each process
     * starts them at 0.
     */
    public static int client_manual_offset = 0;

    public static float gui_scale = 0;

    // -------------------------- TEMPORARY VALUES --------------------------
    public static long start_time_millis = 0;
    /**
     * start_time_millis and startup_bluetooth_state live only in memory and begin at 0 and false
     * in each process.
     */
    public static boolean startup_bluetooth_state = false;


    /**
     * Loads every persisted field, passing the field's present value as the getter default so a
     * missing key keeps the initializer value; for example, on a first run metronome_bpm stays
     * 120. Call it with the same activity class as storeUserSettings, because
     * Activity.getPreferences names its file after the activity's class.
     */
    public static void restoreUserSettings() {
        SharedPreferences preferences = ContextSingletons.getInstance().activity().getPreferences(Context.MODE_PRIVATE);

        // Main
        main_volume = preferences.getFloat(Constants.PREFERENCES_MAIN_VOLUME, main_volume);
        // The default is the current set converted to strings, so an absent key yields TEXT and
        // SOUND; the stored strings go back through Utils.fromStringSet and the result replaces
        // the field reference.
        main_active_maintickers = Utils.fromStringSet(preferences.getStringSet(Constants.PREFERENCES_MAIN_ACTIVE_MAINTICKERS, Utils.toStringSet(main_active_maintickers)));
        main_active_subtickers = Utils.fromStringSet(preferences.getStringSet(Constants.PREFERENCES_MAIN_ACTIVE_SUBTICKERS, Utils.toStringSet(main_active_subtickers)));
        main_screen_on = preferences.getBoolean(Constants.PREFERENCES_MAIN_SCREEN_ON, main_screen_on);
        main_number_of_app_runs = preferences.getInt(Constants.PREFERENCES_MAIN_APP_RUNS, main_number_of_app_runs);
        main_time_app_used = preferences.getLong(Constants.PREFERENCES_MAIN_APP_TIME, main_time_app_used);
        main_is_supporter = preferences.getBoolean(Constants.PREFERENCES_MAIN_IS_SUPPORTER, main_is_supporter);
        main_use_dark_theme = preferences.getBoolean(Constants.PREFERENCES_MAIN_USE_DARK_THEME, main_use_dark_theme);
        main_rate_app_dialog_shown_last = preferences.getInt(Constants.PREFERENCES_MAIN_RATE_APP_DIALOG_SHOWN_LAST, main_rate_app_dialog_shown_last);
        main_has_crashed_once = preferences.getBoolean(Constants.PREFERENCES_MAIN_HAS_CRASHED_ONCE, main_has_crashed_once);

        // Metronome
        metronome_bpm = preferences.getInt(Constants.PREFERENCES_METRONOME_BPM, metronome_bpm);
        metronome_time_signature_base = preferences.getInt(Constants.PREFERENCES_METRONOME_RHYTHM_BASE, metronome_time_signature_base);
        metronome_time_signature_notes = preferences.getInt(Constants.PREFERENCES_METRONOME_RHYTHM_NOTES, metronome_time_signature_notes);
        metronome_subdivisions = preferences.getInt(Constants.PREFERENCES_METRONOME_SUBDIVISIONS, metronome_subdivisions);

        // Ticker sound
        ticker_sound_volume_main = preferences.getFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_MAIN, ticker_sound_volume_main);
        ticker_sound_volume_main_first = preferences.getFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_MAIN_FIRST, ticker_sound_volume_main_first);
        ticker_sound_volume_sub = preferences.getFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_SUB, ticker_sound_volume_sub);
        ticker_sound_tone_main = preferences.getInt(Constants.PREFERENCES_TICKER_SOUND_TONE_MAIN, ticker_sound_tone_main);
        ticker_sound_tone_main_first = preferences.getInt(Constants.PREFERENCES_TICKER_SOUND_TONE_MAIN_FIRST, ticker_sound_tone_main_first);
        ticker_sound_tone_sub = preferences.getInt(Constants.PREFERENCES_TICKER_SOUND_TONE_SUB, ticker_sound_tone_sub);
        ticker_sound_accent_first = preferences.getBoolean(Constants.PREFERENCES_TICKER_SOUND_ACCENT_FIRST, ticker_sound_accent_first);
        ticker_sound_accent_sub = preferences.getBoolean(Constants.PREFERENCES_TICKER_SOUND_ACCENT_SUB, ticker_sound_accent_sub);
        // valueOf throws IllegalArgumentException if the stored string is not a current
        // SoundTickerType name; nothing here catches it, so the method stops at this point and the
        // vibration, flashlight and network fields keep their previous values.
        ticker_sound_type = SoundTickerType.valueOf(preferences.getString(Constants.PREFERENCES_TICKER_SOUND_TYPE, ticker_sound_type.name()));

        // Ticker vibration
        ticker_vibration_length_amount = preferences.getFloat(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_AMOUNT, ticker_vibration_length_amount);
        ticker_vibration_length_min = preferences.getLong(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MIN, ticker_vibration_length_min);
        ticker_vibration_length_max = preferences.getLong(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MAX, ticker_vibration_length_max);
        ticker_vibration_length_modifier_first = preferences.getFloat(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MODIFIER_FIRST, ticker_vibration_length_modifier_first);

        // Ticker flashlight
        ticker_flashlight_length_amount = preferences.getFloat(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_AMOUNT, ticker_flashlight_length_amount);
        ticker_flashlight_length_min = preferences.getLong(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MIN, ticker_flashlight_length_min);
        ticker_flashlight_length_max = preferences.getLong(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MAX, ticker_flashlight_length_max);
        ticker_flashlight_length_modifier_first = preferences.getFloat(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MODIFIER_FIRST, ticker_flashlight_length_modifier_first);

        // Network
        network_server_type = NetworkType.valueOf(preferences.getString(Constants.PREFERENCES_NETWORK_SERVER_TYPE, network_server_type.name()));
        // Same name()/valueOf round trip as the sound type; an unknown stored name ends the method
        // here by throwing.
        network_client_type = NetworkType.valueOf(preferences.getString(Constants.PREFERENCES_NETWORK_CLIENT_TYPE, network_client_type.name()));
    }

    /**
     * Writes every field that restoreUserSettings reads, under the same keys and with matching
     * types, so each put here needs a matching get there and vice versa. The editor only collects
     * the puts; nothing reaches the preferences until the commit at the end.
     */
    public static void storeUserSettings() {
        SharedPreferences.Editor editor = ContextSingletons.getInstance().activity().getPreferences(Context.MODE_PRIVATE).edit();

        // Main
        editor.putFloat(Constants.PREFERENCES_MAIN_VOLUME, main_volume);
        // The TickerType sets are converted to strings because SharedPreferences stores sets of
        // String only.
        editor.putStringSet(Constants.PREFERENCES_MAIN_ACTIVE_MAINTICKERS, Utils.toStringSet(main_active_maintickers));
        editor.putStringSet(Constants.PREFERENCES_MAIN_ACTIVE_SUBTICKERS, Utils.toStringSet(main_active_subtickers));
        editor.putBoolean(Constants.PREFERENCES_MAIN_SCREEN_ON, main_screen_on);
        editor.putInt(Constants.PREFERENCES_MAIN_APP_RUNS, main_number_of_app_runs);
        editor.putLong(Constants.PREFERENCES_MAIN_APP_TIME, main_time_app_used);
        editor.putBoolean(Constants.PREFERENCES_MAIN_IS_SUPPORTER, main_is_supporter);
        editor.putBoolean(Constants.PREFERENCES_MAIN_USE_DARK_THEME, main_use_dark_theme);
        editor.putInt(Constants.PREFERENCES_MAIN_RATE_APP_DIALOG_SHOWN_LAST, main_rate_app_dialog_shown_last);
        editor.putBoolean(Constants.PREFERENCES_MAIN_HAS_CRASHED_ONCE, main_has_crashed_once);

        // Metronome
        editor.putInt(Constants.PREFERENCES_METRONOME_BPM, metronome_bpm);
        editor.putInt(Constants.PREFERENCES_METRONOME_RHYTHM_BASE, metronome_time_signature_base);
        editor.putInt(Constants.PREFERENCES_METRONOME_RHYTHM_NOTES, metronome_time_signature_notes);
        editor.putInt(Constants.PREFERENCES_METRONOME_SUBDIVISIONS, metronome_subdivisions);

        // Ticker sound
        editor.putFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_MAIN, ticker_sound_volume_main);
        editor.putFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_MAIN_FIRST, ticker_sound_volume_main_first);
        editor.putFloat(Constants.PREFERENCES_TICKER_SOUND_VOLUME_SUB, ticker_sound_volume_sub);
        editor.putInt(Constants.PREFERENCES_TICKER_SOUND_TONE_MAIN, ticker_sound_tone_main);
        editor.putInt(Constants.PREFERENCES_TICKER_SOUND_TONE_MAIN_FIRST, ticker_sound_tone_main_first);
        editor.putInt(Constants.PREFERENCES_TICKER_SOUND_TONE_SUB, ticker_sound_tone_sub);
        editor.putBoolean(Constants.PREFERENCES_TICKER_SOUND_ACCENT_FIRST, ticker_sound_accent_first);
        editor.putBoolean(Constants.PREFERENCES_TICKER_SOUND_ACCENT_SUB, ticker_sound_accent_sub);
        editor.putString(Constants.PREFERENCES_TICKER_SOUND_TYPE, ticker_sound_type.name());

        // Ticker vibration
        editor.putFloat(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_AMOUNT, ticker_vibration_length_amount);
        editor.putLong(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MIN, ticker_vibration_length_min);
        editor.putLong(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MAX, ticker_vibration_length_max);
        editor.putFloat(Constants.PREFERENCES_TICKER_VIBRATION_LENGTH_MODIFIER_FIRST, ticker_vibration_length_modifier_first);

        // Ticker flashlight
        editor.putFloat(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_AMOUNT, ticker_flashlight_length_amount);
        editor.putLong(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MIN, ticker_flashlight_length_min);
        editor.putLong(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MAX, ticker_flashlight_length_max);
        editor.putFloat(Constants.PREFERENCES_TICKER_FLASHLIGHT_LENGTH_MODIFIER_FIRST, ticker_flashlight_length_modifier_first);

        // Network
        editor.putString(Constants.PREFERENCES_NETWORK_SERVER_TYPE, network_server_type.name());
        editor.putString(Constants.PREFERENCES_NETWORK_CLIENT_TYPE, network_client_type.name());

        // commit() writes synchronously, blocking the calling thread until the write finishes, and
        // returns whether it succeeded; apply() would write in the background instead.
        editor.commit();
    }

}
