/*
 * Edits the sound ticker settings held in static Config fields: which sound is played, the note
 * and volume for the main, first and sub beats, and whether the first and sub beats are accented.
 * Each control writes its Config field at once and then pushes the change to the running ticker. A
 * sound change asks listener to add the sound ticker again, note and accent changes call
 * recreateTickers on it, and volume changes call setVolume. onCreateView builds and wires the
 * controls, then onViewCreated fills the note labels and decides which note controls are enabled
 * or shown. Every handler relies on tickerProvider, and sound changes also rely on listener.
 */
package mnlk.bandtronome.metronome.ticker.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.ticker.GeneratedSoundTicker;
import mnlk.bandtronome.metronome.ticker.SoundTickerType;
import mnlk.bandtronome.metronome.ticker.Ticker;
import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.WavTicker;
import mnlk.bandtronome.metronome.ui.ChooseTickerDialogFragment;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Config;
import mnlk.bandtronome.util.Constants;
import mnlk.bandtronome.util.Utils;

public class SoundTickerPreferencesDialog extends BandtronomeDialogFragment{
    private Button button_close;

    /**
     * The three toggles behave as one radio group over SoundTickerType. The checked one is made
     * unclickable, so tapping it again cannot leave no sound selected.
     */
    private ToggleButton toggle_wav_clave;
    private ToggleButton toggle_wav_wood_block;
    private ToggleButton toggle_generated;

    /**
     * These step the note for the main, first and sub beats. They are shown only while the sound
     * type is GENERATED.
     */
    private ImageButton button_note_up_main;
    private ImageButton button_note_down_main;
    private ImageButton button_note_up_first;
    private ImageButton button_note_down_first;
    private ImageButton button_note_up_sub;
    private ImageButton button_note_down_sub;

    private TextView textView_note_main;
    private TextView textView_note_first;
    private TextView textView_note_sub;

    private SeekBar volume;
    private SeekBar volume_first;
    private SeekBar volume_sub;

    private CheckBox check_accent_first;
    private CheckBox check_accent_sub;

    /**
     * Used to find the current sound ticker and whether it runs on the main or sub beat. It is set
     * by newInstance and set again in onAttach.
     */
    private TickerProvider tickerProvider;

    /**
     * Receives onTickerAdded when the sound type changes. It is set only in onAttach.
     */
    private ChooseTickerDialogFragment.TickerDialogListener listener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If this lookup throws ClassCastException, listener keeps its previous value. The
        // provider is taken here too, so a dialog the system recreates has one.
        try {
            listener = ContextSingletons.getInstance().listeners();
            tickerProvider = ContextSingletons.getInstance().tickerProvider();
        } catch (ClassCastException e) {
        }
    }

    public static SoundTickerPreferencesDialog newInstance(TickerProvider tickerProvider) {
        SoundTickerPreferencesDialog fragment = new SoundTickerPreferencesDialog();
        // tickerProvider is kept only in this field, not in the arguments bundle; onAttach sets
        // it again from the singletons. Every change handler reads it.
        fragment.tickerProvider = tickerProvider;
        return fragment;
    }

    public SoundTickerPreferencesDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.preferences_ticker_sound, container, false);

        getDialog().setTitle(R.string.title_prefs_ticker);

        initializeButtons(root);

        initializeSeekbars(root);

        initializeNoteTextviews(root);

        initializeNoteButtons(root);

        initializeCheckboxes(root);

        // Must run after initializeNoteButtons, since the six note buttons passed here are only
        // assigned there.
        Utils.tintImageViews(button_note_up_main, button_note_down_main, button_note_up_first, button_note_down_first,
                button_note_up_sub, button_note_down_sub, (ImageView) root.findViewById(R.id.prefs_ticker_sound_volume_img),
                (ImageView) root.findViewById(R.id.prefs_ticker_sound_volume_first_img),
                (ImageView) root.findViewById(R.id.prefs_ticker_sound_volume_sub_img));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the note labels exist by now.
        updateNoteTextviews();

        // Note controls for the first and sub beats can be used only while that beat is accented.
        setNoteFirstControlsEnabled(Config.ticker_sound_accent_first);
        setNoteSubControlsEnabled(Config.ticker_sound_accent_sub);

        // Notes apply only to generated sound, so both WAV types hide every note control.
        showNoteControls((Config.ticker_sound_type == SoundTickerType.GENERATED) ? View.VISIBLE : View.GONE);
    }

    private void showNoteControls(int visibility) {
        button_note_down_first.setVisibility(visibility);
        button_note_up_first.setVisibility(visibility);
        button_note_down_main.setVisibility(visibility);
        button_note_up_main.setVisibility(visibility);
        button_note_down_sub.setVisibility(visibility);
        button_note_up_sub.setVisibility(visibility);
        textView_note_first.setVisibility(visibility);
        textView_note_main.setVisibility(visibility);
        textView_note_sub.setVisibility(visibility);
    }

    private void initializeButtons(View root) {
        button_close = root.findViewById(R.id.prefs_ticker_sound_button_close);
        // Close only dismisses the dialog, because each change has already been written to Config
        // and applied.
        button_close.setOnClickListener(v -> dismiss());

        toggle_wav_clave = root.findViewById(R.id.prefs_ticker_sound_toggleButton_wav_clave);
        toggle_wav_wood_block = root.findViewById(R.id.prefs_ticker_sound_toggleButton_wav_wood_block);
        toggle_generated = root.findViewById(R.id.prefs_ticker_sound_toggleButton_generated);

        // The starting state is set before any listener is attached, so opening the dialog neither
        // writes Config nor rebuilds a ticker.
        switch (Config.ticker_sound_type) {
            case WAV:
                toggle_wav_clave.setChecked(true);
                toggle_wav_clave.setClickable(false);
                break;
            case WAV_WOOD_BLOCK:
                toggle_wav_wood_block.setChecked(true);
                toggle_wav_wood_block.setClickable(false);
                break;
            case GENERATED:
                toggle_generated.setChecked(true);
                toggle_generated.setClickable(false);
                break;
        }

        // Checking one toggle unchecks the other two. Their listeners then fire with isChecked
        // false and do nothing, so only the newly checked toggle writes Config and calls
        // setNewTicker.
        toggle_wav_clave.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                toggle_generated.setChecked(false);
                toggle_generated.setClickable(true);
                toggle_wav_wood_block.setChecked(false);
                toggle_wav_wood_block.setClickable(true);
                toggle_wav_clave.setClickable(false);
                showNoteControls(View.GONE);

                // Config changes before setNewTicker runs, so anything it triggers that reads
                // ticker_sound_type sees the new value.
                Config.ticker_sound_type = SoundTickerType.WAV;
                setNewTicker();
            }
        });

        toggle_wav_wood_block.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                toggle_generated.setChecked(false);
                toggle_generated.setClickable(true);
                toggle_wav_clave.setChecked(false);
                toggle_wav_clave.setClickable(true);
                toggle_wav_wood_block.setClickable(false);
                showNoteControls(View.GONE);

                Config.ticker_sound_type = SoundTickerType.WAV_WOOD_BLOCK;
                setNewTicker();
            }
        });

        // Only the generated choice brings the note controls back.
        toggle_generated.setOnCheckedChangeListener((v, isChecked) -> {
            if (isChecked) {
                toggle_wav_clave.setChecked(false);
                toggle_wav_clave.setClickable(true);
                toggle_wav_wood_block.setChecked(false);
                toggle_wav_wood_block.setClickable(true);
                toggle_generated.setClickable(false);
                showNoteControls(View.VISIBLE);

                Config.ticker_sound_type = SoundTickerType.GENERATED;
                setNewTicker();
            }
        });
    }

    /**
     * Re-adds the sound ticker through listener for each slot where it is active: once with true
     * for the main beat and once with false for the sub beat. Nothing is called if sound is active
     * in neither slot.
     */
    private void setNewTicker() {
        if (tickerProvider.isMainTickerActive(TickerType.SOUND))
            listener.onTickerAdded(TickerType.SOUND,true);
        if (tickerProvider.isSubTickerActive(TickerType.SOUND))
            listener.onTickerAdded(TickerType.SOUND,false);
    }

    private void initializeNoteTextviews(View root) {
        // These are only looked up here. Their text is filled later by updateNoteTextviews, first
        // from onViewCreated.
        textView_note_main = root.findViewById(R.id.prefs_ticker_sound_textView_note);
        textView_note_first = root.findViewById(R.id.prefs_ticker_sound_textView_note_first);
        textView_note_sub = root.findViewById(R.id.prefs_ticker_sound_textView_note_sub);
    }

    private void initializeNoteButtons(View root) {

        button_note_down_main = root.findViewById(R.id.prefs_ticker_sound_button_note_minus);
        button_note_down_main.setOnClickListener(v -> {
            // Each note button moves its tone by one step and stops at TICKER_SOUND_NOTE_MIN or
            // TICKER_SOUND_NOTE_MAX. After a change it refreshes all three labels and rebuilds the
            // sound ticker.
            if(Config.ticker_sound_tone_main > Constants.TICKER_SOUND_NOTE_MIN) {
                Config.ticker_sound_tone_main--;
                updateNoteTextviews();
                recreateTickers();
            }
        });

        button_note_up_main = root.findViewById(R.id.prefs_ticker_sound_button_note_plus);
        button_note_up_main.setOnClickListener(v -> {
            if(Config.ticker_sound_tone_main < Constants.TICKER_SOUND_NOTE_MAX ) {
                Config.ticker_sound_tone_main++;
                updateNoteTextviews();
                recreateTickers();
            }
        });

        button_note_down_first = root.findViewById(R.id.prefs_ticker_sound_button_note_first_minus);
        button_note_down_first.setOnClickListener(v -> {
            if(Config.ticker_sound_tone_main_first > Constants.TICKER_SOUND_NOTE_MIN) {
                Config.ticker_sound_tone_main_first--;
                updateNoteTextviews();
                recreateTickers();
            }
        });

        button_note_up_first = root.findViewById(R.id.prefs_ticker_sound_button_note_first_plus);
        button_note_up_first.setOnClickListener(v -> {
            if(Config.ticker_sound_tone_main_first < Constants.TICKER_SOUND_NOTE_MAX ) {
                Config.ticker_sound_tone_main_first++;
                updateNoteTextviews();
                recreateTickers();
            }
        });

        button_note_down_sub = root.findViewById(R.id.prefs_ticker_sound_button_note_sub_minus);
        button_note_down_sub.setOnClickListener(v -> {
            if(Config.ticker_sound_tone_sub > Constants.TICKER_SOUND_NOTE_MIN) {
                Config.ticker_sound_tone_sub--;
                updateNoteTextviews();
                recreateTickers();
            }
        });

        button_note_up_sub = root.findViewById(R.id.prefs_ticker_sound_button_note_sub_plus);
        button_note_up_sub.setOnClickListener(v -> {
            if (Config.ticker_sound_tone_sub < Constants.TICKER_SOUND_NOTE_MAX) {
                Config.ticker_sound_tone_sub++;
                updateNoteTextviews();
                recreateTickers();
            }
        });
    }

    private void updateNoteTextviews() {
        // Each Config tone is used directly as an index into note_names, so every tone must lie
        // within that array.
        String[] note_names = getResources().getStringArray(R.array.note_names);
        textView_note_main.setText(note_names[Config.ticker_sound_tone_main]);
        textView_note_first.setText(note_names[Config.ticker_sound_tone_main_first]);
        textView_note_sub.setText(note_names[Config.ticker_sound_tone_sub]);
    }

    /**
     * Enabling is separate from visibility: showNoteControls can hide these controls while they
     * stay enabled.
     */
    private void setNoteFirstControlsEnabled(boolean enabled) {
        button_note_down_first.setEnabled(enabled);
        button_note_up_first.setEnabled(enabled);
        textView_note_first.setEnabled(enabled);
    }

    private void setNoteSubControlsEnabled(boolean enabled) {
        button_note_down_sub.setEnabled(enabled);
        button_note_up_sub.setEnabled(enabled);
        textView_note_sub.setEnabled(enabled);
    }

    private void initializeSeekbars(View root) {
        volume = root.findViewById(R.id.prefs_ticker_sound_seekBar_volume);
        volume.setMax(100);
        // Progress 0 to 100 stands for a volume of 0.0 to 1.0, e.g. 0.75 starts the bar at 75.
        volume.setProgress((int) (100 * Config.ticker_sound_volume_main));
        volume.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            public void onProgressChanged(SeekBar seekbar, int percent, boolean fromUserTouch) {
                // Stores the new fraction, then reapplies volume to the running ticker.
                // recalculateVolume passes Config.main_volume, not the value just stored.
                Config.ticker_sound_volume_main = (float) percent / 100;
                recalculateVolume();
            }
        });

        volume_first = root.findViewById(R.id.prefs_ticker_sound_seekBar_volume_first);
        volume_first.setMax(100);
        volume_first.setProgress((int) (100 * Config.ticker_sound_volume_main_first));
        volume_first.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            public void onProgressChanged(SeekBar seekbar, int percent, boolean fromUserTouch) {
                Config.ticker_sound_volume_main_first = (float) percent / 100;
                recalculateVolume();
            }
        });

        volume_sub = root.findViewById(R.id.prefs_ticker_sound_seekBar_volume_sub);
        volume_sub.setMax(100);
        volume_sub.setProgress((int) (100 * Config.ticker_sound_volume_sub));
        volume_sub.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            public void onProgressChanged(SeekBar seekbar, int percent, boolean fromUserTouch) {
                Config.ticker_sound_volume_sub = (float) percent / 100;
                recalculateVolume();
            }
        });
    }

    private void initializeCheckboxes(View root) {
        check_accent_first = root.findViewById(R.id.prefs_ticker_sound_checkBox_accent_first);
        // Checked only when the flag is true. This is done before the listener is attached, so
        // opening the dialog does not call recreateTickers.
        if (Config.ticker_sound_accent_first)
            check_accent_first.setChecked(true);
        // Toggling an accent writes Config, rebuilds the ticker, and then enables or disables the
        // matching note controls.
        check_accent_first.setOnCheckedChangeListener((v, isChecked) -> {
            Config.ticker_sound_accent_first = isChecked;
            recreateTickers();
            setNoteFirstControlsEnabled(isChecked);
        });

        check_accent_sub = root.findViewById(R.id.prefs_ticker_sound_checkBox_accent_sub);
        if (Config.ticker_sound_accent_sub)
            check_accent_sub.setChecked(true);
        check_accent_sub.setOnCheckedChangeListener((v, isChecked) -> {
            Config.ticker_sound_accent_sub = isChecked;
            recreateTickers();
            setNoteSubControlsEnabled(isChecked);
        });
    }

    /**
     * Looks up the current sound ticker and calls recreateTickers on it. A null ticker, or one
     * that is neither a GeneratedSoundTicker nor a WavTicker, is left alone.
     */
    private void recreateTickers() {
        Ticker ticker = tickerProvider.getTicker(TickerType.SOUND);
        if (ticker != null) {
            if (ticker instanceof GeneratedSoundTicker) {
                ((GeneratedSoundTicker) ticker).recreateTickers();
            }
            else if (ticker instanceof WavTicker) {
                ((WavTicker) ticker).recreateTickers();
            }
        }
    }

    /**
     * Uses the same dispatch as recreateTickers, but calls setVolume with Config.main_volume.
     */
    private void recalculateVolume() {
        Ticker ticker = tickerProvider.getTicker(TickerType.SOUND);
        if (ticker != null) {
            if (ticker instanceof GeneratedSoundTicker) {
                ((GeneratedSoundTicker) ticker).setVolume(Config.main_volume);
            }
            else if (ticker instanceof WavTicker) {
                ((WavTicker) ticker).setVolume(Config.main_volume);
            }
        }
    }
}
