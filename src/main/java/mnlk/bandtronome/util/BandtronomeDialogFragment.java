package mnlk.bandtronome.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class BandtronomeDialogFragment extends DialogFragment {
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            FragmentTransaction fragTransaction = manager.beginTransaction();
            // No back-stack entry is added: its id could not be recorded for dismiss() to pop, so
            // it would stay behind and swallow the next back press.
            fragTransaction.add(this, tag);
            // Allowing state loss lets show() run after state is saved; the dialog may then not
            // reappear after recreation.
            fragTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", "Exception", e);
        }
    }
}
