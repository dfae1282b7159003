/*
 * Builds the about screen: it inflates the about layout, fills in the usage summary and version
 * name taken from the activity, and wires the contact, link and rate controls. Every action goes
 * through the activity held by ContextSingletons, so the fragment keeps no state beyond its views.
 * The host has to be a BandtronomeActivity, because onAttach casts to it.
 */
package mnlk.bandtronome.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.util.Config;

public class AboutFragment extends Fragment {
    private static final String TAG = AboutFragment.class.getName();

    public static AboutFragment newInstance(){
        Log.d(TAG, "newInstance");

        return new AboutFragment();
    }

    public AboutFragment() {

    }

    /**
     * The context is cast straight to BandtronomeActivity, so attaching this fragment to any other
     * host throws ClassCastException; the fixed section number is handed to the activity as is.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((BandtronomeActivity)context).onSectionAttached(6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView text_view = rootView.findViewById(R.id.about_info);
        // The about_info string is a format that takes two arguments: the stored app-run count and
        // then the activity's usage time.
        text_view.setText(getString(R.string.about_info, Config.main_number_of_app_runs, ContextSingletons.getInstance().activity().getUsageTime()));

        TextView textVersion = rootView.findViewById(R.id.about_version);
        textVersion.setText(ContextSingletons.getInstance().activity().getVersionName());

        rootView.findViewById(R.id.about_contact_email).setOnClickListener(new SendEmailListener());

        TextView text_privacy_policy = rootView.findViewById(R.id.about_privacy_policy);
        // The three link views are optional. Each one that the layout contains gets
        // LinkMovementMethod, which makes the links inside its text clickable.
        if (text_privacy_policy != null) {
            text_privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView text_www = rootView.findViewById(R.id.about_www);
        if (text_www != null) {
            text_www.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView about_twitter = rootView.findViewById(R.id.about_twitter);
        if (about_twitter != null) {
            about_twitter.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Button rate_app_button = rootView.findViewById(R.id.about_button_rate_app);
        rate_app_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextSingletons.getInstance().activity().rateApp();
            }
        });

        Button button_fabric_opt_in = rootView.findViewById(R.id.about_button_fabric_opt_in);
        button_fabric_opt_in.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // User settings are stored first, and only then does the activity show its opt-in
                // dialog.
                Config.storeUserSettings();

                ContextSingletons.getInstance().activity().showFabricOptInDialog();
            }
        });
        // The button is hidden right after wiring, so its listener runs only if the view is made
        // visible again.
        button_fabric_opt_in.setVisibility(View.GONE);

        return rootView;
    }

    private class SendEmailListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // ACTION_SENDTO with a bare mailto: URI limits the match to apps that handle email;
            // the recipient and subject travel as extras.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@metronome-studio.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bandtronome");
            // Starting an intent that no app can handle throws ActivityNotFoundException, so the
            // tap does nothing when no email app resolves.
            if (emailIntent.resolveActivity(ContextSingletons.getInstance().getPackageManager()) != null) {
                startActivity(emailIntent);
            }
        }
    }
}
