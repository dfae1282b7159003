package mnlk.bandtronome.metronome.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import mnlk.bandtronome.ContextSingletons;

/**
 * Toggle button that keeps its own reference to the checked listener, so it can detach and
 * reattach it around state restoring.
 */
public class MetronomeToggleButton extends ToggleButton {

    private CompoundButton.OnCheckedChangeListener listener;


    public MetronomeToggleButton(Context context) {
        super(context);
    }


    public MetronomeToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public MetronomeToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // With the listener detached, neither the restored checked state nor the metronome state
        // set below reaches the listener as if the user had toggled. The stored copy is kept.
        super.setOnCheckedChangeListener(null);
        super.onRestoreInstanceState(state);
        // Ensure that toggle button icon updates on screen rotation
        if (ContextSingletons.getInstance().activity().playlistModeActive) {
            setChecked(ContextSingletons.getInstance().playlistMetronome().running);
        } else {
            setChecked(ContextSingletons.getInstance().metronome().running);
        }
        setOnCheckedChangeListener(listener);
    }


    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener);
        // This stored copy is what onRestoreInstanceState reattaches.
        this.listener = listener;
    }


}
