/*
 * Lets the user tune two flashlight ticker settings, the flash length and the length modifier for
 * the first beat, by writing straight into static Config fields as the seek bars move.
 * onCreateView inflates the layout, then wires the close button, then the seek bars, then the
 * percentage labels. Labels are filled from Config, and each seek bar's listener then keeps its
 * label and its Config field in step. There is no save step: every change is already in Config
 * when the dialog closes.
 */
package mnlk.bandtronome.metronome.ticker.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import mnlk.bandtronome.R;
import mnlk.bandtronome.util.BandtronomeDialogFragment;
import mnlk.bandtronome.util.Config;

public class FlashlightTickerPreferencesDialog extends BandtronomeDialogFragment{
    private Button button_close;
    private SeekBar length_amount;
    private SeekBar length_modifier_first;
    private TextView textView_length_amount;
    private TextView textView_modifier_first;

    public static FlashlightTickerPreferencesDialog newInstance() {
        return new FlashlightTickerPreferencesDialog();
    }

    public FlashlightTickerPreferencesDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.preferences_ticker_flashlight, container, false);

        getDialog().setTitle(R.string.title_prefs_ticker);

        initializeButtons(root);

        // Seek bars are set up before the labels are assigned. This works only because each bar
        // gets its starting progress before its listener is attached, so no callback can reach a
        // label that is still null.
        initializeSeekbars(root);

        initializeTextviews(root);

        return root;
    }

    private void initializeButtons(View root) {
        button_close = root.findViewById(R.id.prefs_ticker_flashlight_button_close);
        button_close.setOnClickListener(v -> dismiss());
    }

    private void initializeTextviews(View root) {
        textView_length_amount = root.findViewById(R.id.prefs_ticker_flashlight_textview_length_amount);
        // Shows the stored fraction as a whole percentage, truncated by the int cast, e.g. 0.25
        // becomes 25%.
        textView_length_amount.setText(((int) (100 * Config.ticker_flashlight_length_amount)) + "%");

        textView_modifier_first = root.findViewById(R.id.prefs_ticker_flashlight_textview_modifier_first);
        // Shows the modifier as a signed offset from 1.0, e.g. 1.25 gives +25% and 0.75 gives
        // -25%.
        textView_modifier_first.setText(String.format("%+d%%",(int) (100 * Config.ticker_flashlight_length_modifier_first - 100)));
    }

    private void initializeSeekbars(View root) {
        length_amount = root.findViewById(R.id.prefs_ticker_flashlight_seekbar_length_amount);
        length_amount.setMax(100);
        length_amount.setProgress((int) (100 * Config.ticker_flashlight_length_amount));
        length_amount.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            public void onProgressChanged(SeekBar seekbar, int percent, boolean fromUserTouch) {
                textView_length_amount.setText(percent + "%");
                // Stores the fraction on each change, e.g. progress 40 stores 0.4.
                Config.ticker_flashlight_length_amount = (float) percent / 100;
            }
        });

        length_modifier_first = root.findViewById(R.id.prefs_ticker_flashlight_seekbar_modifier_first);
        length_modifier_first.setMax(100);
        // Maps modifier values 0.5 to 1.5 onto progress 0 to 100, e.g. 1.25 gives 125 - 50 = 75.
        length_modifier_first.setProgress((int) (100 * Config.ticker_flashlight_length_modifier_first)-50);
        length_modifier_first.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
            public void onStartTrackingTouch(SeekBar seekbar) {

            }
            public void onProgressChanged(SeekBar seekbar, int percent, boolean fromUserTouch) {
                textView_modifier_first.setText(String.format("%+d%%", percent - 50));
                // Inverse of the starting mapping: progress 75 stores (75 + 50) / 100 = 1.25,
                // which matches the +25% label written just above.
                Config.ticker_flashlight_length_modifier_first = (float) (percent + 50) / 100;
            }
        });
    }
}
