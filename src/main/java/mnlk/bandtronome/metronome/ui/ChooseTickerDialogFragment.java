/*
 * Shows a dialog of main/sub checkbox pairs, one pair per ticker type, that switch each ticker on
 * or off for the main slot and the sub slot. onAttach fetches the listener, the ticker provider
 * and the metronome from ContextSingletons. onCreateView then wires the buttons, fills each
 * checkbox from the provider's current state and enables the preference buttons. Each later
 * checkbox change reaches TickerDialogListener as an add or a remove, and the change also
 * re-evaluates that type's preference button. The sound, vibration and flashlight preference
 * buttons each open their own dialog, replacing any earlier copy that has the same tag.
 */
package mnlk.bandtronome.metronome.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.Metronome;
import mnlk.bandtronome.metronome.ticker.TickerProvider;
import mnlk.bandtronome.metronome.ticker.TickerType;
import mnlk.bandtronome.metronome.ticker.preferences.FlashlightTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.SoundTickerPreferencesDialog;
import mnlk.bandtronome.metronome.ticker.preferences.VibrationTickerPreferencesDialog;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Utils;

public class ChooseTickerDialogFragment extends BandtronomeDialogFragment {

    private static final String TAG = ChooseTickerDialogFragment.class.getCanonicalName();

    /**
     * Set in onAttach from ContextSingletons and called on every checkbox change after the view is
     * built.
     */
    private TickerDialogListener listener;
    /**
     * Supplies the initial checked state of every box through isMainTickerActive and
     * isSubTickerActive, and is handed to the sound preferences dialog.
     */
    TickerProvider tickerProvider;
    Metronome metronome;

    Button button_close;

    /**
     * Each ticker type has a main box and a sub box, which mirror isMainTickerActive and
     * isSubTickerActive for that type.
     */
    CheckBox checkBox_tickerText_main;
    CheckBox checkBox_tickerText_sub;
    CheckBox checkBox_tickerFlashlight_main;
    CheckBox checkBox_tickerFlashlight_sub;
    CheckBox checkBox_tickerVibration_main;
    CheckBox checkBox_tickerVibration_sub;
    CheckBox checkBox_tickerLed_main;
    CheckBox checkBox_tickerLed_sub;
    CheckBox checkBox_tickerSound_main;
    CheckBox checkBox_tickerSound_sub;
    CheckBox checkBox_tickerBackground_main;
    CheckBox checkBox_tickerBackground_sub;
    CheckBox checkBox_tickerImage_main;
    CheckBox checkBox_tickerImage_sub;

    /**
     * initializeButtons assigns only the sound, vibration and flashlight buttons, so the text,
     * LED, background and image buttons stay null here, and TickerCheckedChangedListener checks
     * for that.
     */
    ImageButton button_prefsText;
    ImageButton button_prefsFlashlight;
    ImageButton button_prefsLed;
    ImageButton button_prefsVibration;
    ImageButton button_prefsSound;
    ImageButton button_prefsBackground;
    ImageButton button_prefsImage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener, provider and metronome come from the app-wide singleton, not from the host
        // context.
        try {
            listener = ContextSingletons.getInstance().listeners();
            tickerProvider = ContextSingletons.getInstance().tickerProvider();
            metronome = ContextSingletons.getInstance().metronome();
        } catch (ClassCastException e) {
            // ignored, the fields stay unset
        }
    }

    public static ChooseTickerDialogFragment newInstance() {
        ChooseTickerDialogFragment fragment = new ChooseTickerDialogFragment();
        // Retained across configuration changes; onAttach still fetches the singleton fields again
        // each time the fragment attaches.
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_choose_ticker, container, false);
        getDialog().setTitle(R.string.title_dialog_tickers);

        // The order is required. Buttons come first because each checkbox listener captures its
        // preference-button reference when it is constructed, and the checkboxes come before
        // initEnablePrefsButtons, which reads their checked state.
        initializeButtons(view);
        initializeCheckBoxes(view);
        initEnablePrefsButtons();

        return view;
    }

    private void initializeButtons(View view) {
        this.button_close = view.findViewById(R.id.tickers_button_close);
        button_close.setOnClickListener(clickedView -> dismissDialog());

        this.button_prefsSound = view.findViewById(R.id.tickers_sound_prefs);
        button_prefsSound.setOnClickListener(clickedView -> showSoundPreferencesDialog());

        this.button_prefsVibration = view.findViewById(R.id.tickers_vibration_prefs);
        button_prefsVibration.setOnClickListener(clickedView -> showVibrationPreferencesDialog());

        this.button_prefsFlashlight = view.findViewById(R.id.tickers_flashlight_prefs);
        button_prefsFlashlight.setOnClickListener(clickedView -> showFlashlightPreferencesDialog());
    }

    /**
     * A preference button is enabled when either box of its pair is checked; for example, an
     * unchecked sound main box with a checked sound sub box still enables the sound button.
     */
    private void initEnablePrefsButtons() {
        Utils.setImageButtonEnabled(checkBox_tickerSound_main.isChecked() || checkBox_tickerSound_sub.isChecked(), button_prefsSound, R.drawable.ic_preferences);
        Utils.setImageButtonEnabled(checkBox_tickerVibration_main.isChecked() || checkBox_tickerVibration_sub.isChecked(), button_prefsVibration, R.drawable.ic_preferences);
        Utils.setImageButtonEnabled(checkBox_tickerFlashlight_main.isChecked() || checkBox_tickerFlashlight_sub.isChecked(), button_prefsFlashlight, R.drawable.ic_preferences);
    }

    private void initializeCheckBoxes(View view) {
        this.checkBox_tickerText_main = view.findViewById(R.id.tickers_text_checkbox_main);
        // Each box is given its state before its listener is attached, so filling the boxes from
        // the provider does not send onTickerAdded or onTickerRemoved back to the listener.
        this.checkBox_tickerText_main.setChecked(tickerProvider.isMainTickerActive(TickerType.TEXT));
        this.checkBox_tickerText_sub = view.findViewById(R.id.tickers_text_checkbox_sub);
        this.checkBox_tickerText_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.TEXT));

        this.checkBox_tickerText_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.TEXT, true, button_prefsText, checkBox_tickerText_main, checkBox_tickerText_sub));
        this.checkBox_tickerText_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.TEXT, false, button_prefsText, checkBox_tickerText_main, checkBox_tickerText_sub));

        // On a device without a camera flash, both flashlight boxes are disabled, but their
        // checked state still reflects the provider.
        PackageManager pm = ContextSingletons.getInstance().getPackageManager();
        final boolean hasCameraFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        this.checkBox_tickerFlashlight_main = view.findViewById(R.id.tickers_flashlight_checkbox_main);
        this.checkBox_tickerFlashlight_main.setEnabled(hasCameraFlash);
        this.checkBox_tickerFlashlight_main.setChecked(tickerProvider.isMainTickerActive(TickerType.FLASHLIGHT));
        this.checkBox_tickerFlashlight_sub = view.findViewById(R.id.tickers_flashlight_checkbox_sub);
        this.checkBox_tickerFlashlight_sub.setEnabled(hasCameraFlash);
        this.checkBox_tickerFlashlight_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.FLASHLIGHT));

        this.checkBox_tickerFlashlight_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.FLASHLIGHT, true, button_prefsFlashlight, checkBox_tickerFlashlight_main, checkBox_tickerFlashlight_sub));
        this.checkBox_tickerFlashlight_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.FLASHLIGHT, false, button_prefsFlashlight, checkBox_tickerFlashlight_main, checkBox_tickerFlashlight_sub));

        this.checkBox_tickerVibration_main = view.findViewById(R.id.tickers_vibration_checkbox_main);
        this.checkBox_tickerVibration_main.setChecked(tickerProvider.isMainTickerActive(TickerType.VIBRATION));
        this.checkBox_tickerVibration_sub = view.findViewById(R.id.tickers_vibration_checkbox_sub);
        this.checkBox_tickerVibration_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.VIBRATION));

        this.checkBox_tickerVibration_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.VIBRATION, true, button_prefsVibration, checkBox_tickerVibration_main, checkBox_tickerVibration_sub));
        this.checkBox_tickerVibration_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.VIBRATION, false, button_prefsVibration, checkBox_tickerVibration_main, checkBox_tickerVibration_sub));

        this.checkBox_tickerLed_main = view.findViewById(R.id.tickers_led_checkbox_main);
        this.checkBox_tickerLed_main.setChecked(tickerProvider.isMainTickerActive(TickerType.NOTIFICATION_LED));
        this.checkBox_tickerLed_sub = view.findViewById(R.id.tickers_led_checkbox_sub);
        this.checkBox_tickerLed_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.NOTIFICATION_LED));

        this.checkBox_tickerLed_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.NOTIFICATION_LED, true, button_prefsLed, checkBox_tickerLed_main, checkBox_tickerLed_sub));
        this.checkBox_tickerLed_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.NOTIFICATION_LED, false, button_prefsLed, checkBox_tickerLed_main, checkBox_tickerLed_sub));

        this.checkBox_tickerSound_main = view.findViewById(R.id.tickers_sound_checkbox_main);
        this.checkBox_tickerSound_main.setChecked(tickerProvider.isMainTickerActive(TickerType.SOUND));
        this.checkBox_tickerSound_sub = view.findViewById(R.id.tickers_sound_checkbox_sub);
        this.checkBox_tickerSound_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.SOUND));

        this.checkBox_tickerSound_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.SOUND, true, button_prefsSound, checkBox_tickerSound_main, checkBox_tickerSound_sub));
        this.checkBox_tickerSound_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.SOUND, false, button_prefsSound, checkBox_tickerSound_main, checkBox_tickerSound_sub));

        this.checkBox_tickerBackground_main = view.findViewById(R.id.tickers_background_checkbox_main);
        this.checkBox_tickerBackground_main.setChecked(tickerProvider.isMainTickerActive(TickerType.BACKGROUND));
        this.checkBox_tickerBackground_sub = view.findViewById(R.id.tickers_background_checkbox_sub);
        this.checkBox_tickerBackground_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.BACKGROUND));

        this.checkBox_tickerBackground_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.BACKGROUND, true, button_prefsBackground, checkBox_tickerBackground_main, checkBox_tickerBackground_sub));
        this.checkBox_tickerBackground_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.BACKGROUND, false, button_prefsBackground, checkBox_tickerBackground_main, checkBox_tickerBackground_sub));

        this.checkBox_tickerImage_main = view.findViewById(R.id.tickers_image_checkbox_main);
        this.checkBox_tickerImage_main.setChecked(tickerProvider.isMainTickerActive(TickerType.IMAGE));
        this.checkBox_tickerImage_sub = view.findViewById(R.id.tickers_image_checkbox_sub);
        this.checkBox_tickerImage_sub.setChecked(tickerProvider.isSubTickerActive(TickerType.IMAGE));

        this.checkBox_tickerImage_main.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.IMAGE, true, button_prefsImage, checkBox_tickerImage_main, checkBox_tickerImage_sub));
        this.checkBox_tickerImage_sub.setOnCheckedChangeListener(new TickerCheckedChangedListener(TickerType.IMAGE, false, button_prefsImage, checkBox_tickerImage_main, checkBox_tickerImage_sub));
    }

    /**
     * One instance is created per checkbox, and both listeners of a type share the same mainBox
     * and subBox. The enable check therefore sees the whole pair, whichever box changed.
     */
    private class TickerCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

        private TickerType type;
        private boolean isMain;
        private ImageButton prefsButton;
        private CheckBox mainBox;
        private CheckBox subBox;

        TickerCheckedChangedListener(TickerType type, boolean isMain, ImageButton prefsButton, CheckBox mainBox, CheckBox subBox) {
            this.type = type;
            this.isMain = isMain;
            this.prefsButton = prefsButton;
            this.mainBox = mainBox;
            this.subBox = subBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isMain tells the listener which slot changed; for example, unchecking the sound sub
            // box calls onTickerRemoved(SOUND, false).
            if (isChecked) {
                listener.onTickerAdded(type, isMain);
            } else {
                listener.onTickerRemoved(type, isMain);
            }
            // Types without an assigned preference button pass null and only notify the listener.
            if (prefsButton != null) {
                Utils.setImageButtonEnabled(mainBox.isChecked() || subBox.isChecked(), prefsButton, R.drawable.ic_preferences);
            }
        }
    }

    /**
     * Implemented by the object that ContextSingletons.listeners() returns, and called once per
     * checkbox change with the ticker type and whether it was the main box.
     */
    public interface TickerDialogListener {
        public void onTickerAdded(TickerType tickerType, boolean isMain);
        public void onTickerRemoved(TickerType tickerType, boolean isMain);
    }

    public void showSoundPreferencesDialog() {
        Log.d(TAG, "Show sound prefs");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any earlier sound preferences dialog with this tag is removed in the same transaction
        // that show commits, so the new one replaces it rather than stacking on top.
        Fragment prevDialog = getFragmentManager().findFragmentByTag(SoundTickerPreferencesDialog.class.getCanonicalName());
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }

        // The sound dialog is the only preference dialog built with the ticker provider.
        SoundTickerPreferencesDialog.newInstance(tickerProvider).show(ft, SoundTickerPreferencesDialog.class.getCanonicalName());
    }

    public void showVibrationPreferencesDialog() {
        Log.d(TAG, "Show vibration prefs");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Same replace-then-show pattern as the sound dialog, keyed by the vibration dialog's
        // class name.
        Fragment prevDialog = getFragmentManager().findFragmentByTag(VibrationTickerPreferencesDialog.class.getCanonicalName());
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }

        VibrationTickerPreferencesDialog.newInstance().show(ft, VibrationTickerPreferencesDialog.class.getCanonicalName());
    }

    public void showFlashlightPreferencesDialog() {
        Log.d(TAG, "Show flashlight prefs");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Same replace-then-show pattern, keyed by the flashlight dialog's class name; the
        // flashlight button can still open it on a device without a flash if it was enabled.
        Fragment prevDialog = getFragmentManager().findFragmentByTag(FlashlightTickerPreferencesDialog.class.getCanonicalName());
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }

        FlashlightTickerPreferencesDialog.newInstance().show(ft, FlashlightTickerPreferencesDialog.class.getCanonicalName());
    }

    private void dismissDialog() {
        dismiss();
        // After dismissing, a separate committed transaction also removes this fragment from its
        // fragment manager.
        getFragmentManager().beginTransaction().remove(ChooseTickerDialogFragment.this).commit();
    }
}
