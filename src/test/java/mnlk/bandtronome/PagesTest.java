/*
 * Checks the drawer pages other than the metronome, and the dialogs that lead to them. These cover
 * the support page and its billing callback, the about page with its usage text, mail and rating
 * actions, and the rate and reminder dialogs that follow enough use. Most tests first dismiss the
 * welcome dialog and settle the drawers, then open a section or dialog and click. Results are read
 * from view states, Config fields, the latest toast and the intents the shadow activity records as
 * started. installAppFor registers a resolver entry so intents that need a handling app can
 * resolve.
 */
package mnlk.bandtronome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mnlk.bandtronome.billing.util.IabHelper;
import mnlk.bandtronome.billing.util.IabResult;
import mnlk.bandtronome.billing.util.OwnedInventory;
import mnlk.bandtronome.ui.NavigationDrawerFragment;
import mnlk.bandtronome.ui.RateAppDialogFragment;
import mnlk.bandtronome.ui.ReminderDialogFragment;
import mnlk.bandtronome.ui.SupportFragment;
import mnlk.bandtronome.ui.WelcomeDialogFragment;
import mnlk.bandtronome.util.Config;

public class PagesTest extends AppTest {
    /**
     * The five tier buttons, checked together when all must be disabled.
     */
    private static final int[] TIERS = {R.id.support_button_mini, R.id.support_button_small,
            R.id.support_button_normal, R.id.support_button_big, R.id.support_button_extra};

    @Test
    public void supportPageOffersNoTierWhileTheStoreAnswersUnpaid() {
        openSection(NavigationDrawerFragment.POSITION_SUPPORT);
        assertEquals(activity.getString(R.string.title_section_support), String.valueOf(activity.getToolbar().getTitle()));
        // Right after the page opens, every tier is disabled and the user is not a supporter.
        for (int tier : TIERS) {
            assertFalse(activity.findViewById(tier).isEnabled());
        }
        assertFalse(Config.main_is_supporter);
    }

    @Test
    public void anOwnedPermanentTierRestoresTheSupporterAndOffersItsNormalTier() throws Exception {
        openSection(NavigationDrawerFragment.POSITION_SUPPORT);
        // The inventory callback is a private field, so it is taken by reflection and called
        // directly with an OK result that owns the permanent small tier at one price.
        Field field = SupportFragment.class.getDeclaredField("mQueryFinishedListener");
        field.setAccessible(true);
        IabHelper.QueryInventoryFinishedListener queryFinished =
                (IabHelper.QueryInventoryFinishedListener) field.get(activity.getFragment(SupportFragment.class));

        queryFinished.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok"),
                new OwnedInventory(SupportFragment.SKU_SUPPORT_2_PERMANENT, "1,00 €"));

        assertTrue(Config.main_is_supporter);
        assertEquals(activity.getString(R.string.support_restored), ShadowToast.getTextOfLatestToast());
        TextView small = activity.findViewById(R.id.support_button_small);
        assertTrue(small.isEnabled());
        // The enabled tier shows its label followed by the price in parentheses, while the mini
        // tier stays disabled.
        assertEquals(activity.getString(R.string.layout_support_small) + " (1,00 €)", String.valueOf(small.getText()));
        assertFalse(activity.findViewById(R.id.support_button_mini).isEnabled());

        // the stand-in fails every purchase: the supporter state stays, no thanks are given
        small.performClick();
        idle();
        // The latest toast is still the restore message, so the failed purchase showed no new
        // toast and kept the supporter flag.
        assertTrue(Config.main_is_supporter);
        assertEquals(activity.getString(R.string.support_restored), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutPageShowsUsageAndVersionAndOffersMailAndRating() {
        openSection(NavigationDrawerFragment.POSITION_ABOUT);
        assertEquals(activity.getString(R.string.title_section_about), String.valueOf(activity.getToolbar().getTitle()));
        assertEquals("1.13.6", text(R.id.about_version));
        // A fresh test has one recorded run and zero minutes of use.
        assertEquals(activity.getString(R.string.about_info, 1, activity.getString(R.string.about_usage_minutes, 0)),
                text(R.id.about_info));

        // without a mail app the tap does nothing
        click(R.id.about_contact_email);
        // Nothing resolves a mailto intent yet, so no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once an app is registered for send-to, the same tap starts the mail intent with one
        // address in EXTRA_EMAIL.
        installAppFor(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        click(R.id.about_contact_email);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"contact@metronome-studio.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Activities are not checked yet, so the market intent for this package starts without any
        // registered app.
        click(R.id.about_button_rate_app);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=mnlk.bandtronome", store.getDataString());
    }

    @Test
    public void enoughUseBringsOneRateOrReminderDialogWhenTheMetronomeStops() {
        closeWelcomeDialog();
        // The run count is 15, but a start and stop right away brings no dialog.
        Config.main_number_of_app_runs = 15;
        startAndStopTheMetronome();
        assertNull(engagementDialog());

        // After ten idle minutes the same start and stop shows one of the two dialogs, and run 15
        // is stored as the last run it was shown.
        idleFor(10 * 60 * 1000);
        startAndStopTheMetronome();
        DialogFragment dialog = engagementDialog();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(15, Config.main_rate_app_dialog_shown_last);

        // once in 15 runs
        dialog.dismiss();
        idle();
        startAndStopTheMetronome();
        assertNull(engagementDialog());
    }

    @Test
    public void rateDialogOpensTheStoreAndReminderDialogTheSupportPage() {
        closeWelcomeDialog();
        activity.showRateAppDialog();
        idle();
        clickInDialog(RateAppDialogFragment.class, R.id.rate_app_button_cancel);
        assertNull(activity.getFragment(RateAppDialogFragment.class));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // without a store app the rating goes to the store's web page
        shadowOf(activity.getApplication()).checkActivities(true);
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mnlk.bandtronome")));
        activity.showRateAppDialog();
        idle();
        clickInDialog(RateAppDialogFragment.class, R.id.rate_app_button_rate);
        assertNull(activity.getFragment(RateAppDialogFragment.class));
        assertEquals("https://play.google.com/store/apps/details?id=mnlk.bandtronome",
                shadowOf(activity).getNextStartedActivity().getDataString());

        activity.showReminderDialog();
        idle();
        clickInDialog(ReminderDialogFragment.class, R.id.reminder_button_support);
        // Settling the drawers lets the switch to the support section finish before its fragment,
        // visibility and title are checked.
        settleDrawers();
        assertNull(activity.getFragment(ReminderDialogFragment.class));
        assertTrue(activity.getFragment(SupportFragment.class).isVisible());
        assertEquals(activity.getString(R.string.title_section_support), String.valueOf(activity.getToolbar().getTitle()));
    }

    private DialogFragment engagementDialog() {
        // Either dialog counts as the engagement dialog. The rate dialog is looked up first.
        DialogFragment rate = activity.getFragment(RateAppDialogFragment.class);
        return rate != null ? rate : activity.getFragment(ReminderDialogFragment.class);
    }

    private void startAndStopTheMetronome() {
        click(R.id.toggleButton_metronome_toggle_metronome);
        click(R.id.toggleButton_metronome_toggle_metronome);
    }

    private void clickInDialog(Class<? extends DialogFragment> dialog, int button) {
        // Buttons are found in the dialog's window rather than in the fragment's view.
        activity.getFragment(dialog).getDialog().findViewById(button).performClick();
        idle();
    }

    private void closeWelcomeDialog() {
        clickInDialog(WelcomeDialogFragment.class, R.id.welcome_button_cancel);
        settleDrawers();
    }

    private void openSection(int position) {
        closeWelcomeDialog();
        selectSection(position);
    }

    private void installAppFor(Intent intent) {
        // A resolve entry with a made-up package and class name is enough for the package manager
        // to resolve the intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "some.app";
        app.activityInfo.name = "some.app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
