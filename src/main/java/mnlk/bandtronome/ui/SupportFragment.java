/*
 * Lets the user buy one of five support tiers through in-app billing and restores supporter status
 * from earlier permanent purchases. onAttach starts billing setup. Its callback queries the
 * inventory with details for all ten SKUs, and the query callback then prices and enables the
 * buttons that onCreateView created in a disabled state. A click launches a purchase for the SKU
 * chosen at query time. A finished purchase sets the supporter flag in Config, consumes
 * non-permanent SKUs and thanks the user. onDetach disposes the helper, and the query callback
 * reads the button fields, so it relies on the view having been created by the time it runs.
 */
package mnlk.bandtronome.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.billing.util.IabHelper;
import mnlk.bandtronome.billing.util.Inventory;
import mnlk.bandtronome.billing.util.Purchase;
import mnlk.bandtronome.billing.util.SkuDetails;
import mnlk.bandtronome.util.Config;

public class SupportFragment extends Fragment {

    private static final String TAG = SupportFragment.class.getName();

    private Button button_mini;
    private Button button_small;
    private Button button_normal;
    private Button button_big;
    private Button button_extra;
    /**
     * Created in setupBilling and set back to null in teardownBilling, so it is null before attach
     * and after detach.
     */
    public IabHelper iabHelper;

    public static final String SKU_SUPPORT_1 = "support_1";
    public static final String SKU_SUPPORT_2 = "support_2";
    public static final String SKU_SUPPORT_3 = "support_3";
    public static final String SKU_SUPPORT_4 = "support_4";
    public static final String SKU_SUPPORT_5 = "support_5";

    /**
     * Each tier has a permanent twin whose SKU ends in "p"; consumeNonPermanent tells the two
     * kinds apart by that suffix alone.
     */
    public static final String SKU_SUPPORT_1_PERMANENT = "support_1p";
    public static final String SKU_SUPPORT_2_PERMANENT = "support_2p";
    public static final String SKU_SUPPORT_3_PERMANENT = "support_3p";
    public static final String SKU_SUPPORT_4_PERMANENT = "support_4p";
    public static final String SKU_SUPPORT_5_PERMANENT = "support_5p";

    public SupportFragment() {
    }

    public static SupportFragment newInstance() {
        Log.d(TAG, "newInstance");
        return new SupportFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a BandtronomeActivity; this cast sits outside the try, so any other
        // host fails here instead of reaching the error toast.
        BandtronomeActivity activity = (BandtronomeActivity) context;
        activity.onSectionAttached(5);
        // If setup throws a RuntimeException, the user sees an error toast and the fragment is
        // left through the activity's back handling.
        try {
            setupBilling(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "Error setting up billing.");
            Toast.makeText(context, getString(R.string.support_setup_error), Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        initializeButtons(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, null);
        Log.d(TAG, "onViewCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        teardownBilling();
    }

    //-------------------------------------------------------------------
    // Billing helper code
    //-------------------------------------------------------------------

    // Google Play public license key, split into parts
    private static final String pk1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn61kvnZqjvl1GvTTE2ldfVhqA1qS";
    private static final String pk2 = "4j8n/bWOSzTro/TKA0QwITNwzQhQvmc9gpOwohHSTlpNNRsQnGkpmD7wSWmZLkzPmrRf6QeEm" +
            "QTtC57wDtnJ9KNKV2/OwjD5ZuV6A";
    private static final String pk3 = "sKT7PYR9raVqUygaTfHH5b3xO/WyfNKDpAsP1LcneK9OPJX0RqV7NVqNfTuu+/3LhFQ5xhn2JhN5mePfNRgbYEA2K" +
            "Mjo86XR+6qJUfWIC";
    private static final String pk4 = "hFQ49fXde++wMXehEt+IFlBlLGi2YmhUE5SoBaFT3d6aWcfUgwkU6TQ+TdYbbxGaz5iti+4l7vNhrnCJ33U" +
            "d/U+UTsCbCuK8/GvD";
    private static final String pk5 = "3UGCtr2wIDAQAB";

    // Does the user have the supporter privilege
    private void restoreSupporterState(Inventory inventory) {

        // Runs only while the user is not yet a supporter, so the restored toast and the write to
        // settings happen just once; a user who is already a supporter skips the inventory checks
        // entirely.
        if (Config.main_is_supporter == false) {
            // Owning the permanent SKU of any one of the five tiers is enough; non-permanent
            // purchases are not checked here because they get consumed after buying.
            Boolean permanentOfAny = inventory.hasPurchase(SKU_SUPPORT_1_PERMANENT) ||
                    inventory.hasPurchase(SKU_SUPPORT_2_PERMANENT) ||
                    inventory.hasPurchase(SKU_SUPPORT_3_PERMANENT) ||
                    inventory.hasPurchase(SKU_SUPPORT_4_PERMANENT) ||
                    inventory.hasPurchase(SKU_SUPPORT_5_PERMANENT);
            if (permanentOfAny) {
                Toast.makeText(ContextSingletons.getInstance(), getString(R.string.support_restored), Toast.LENGTH_LONG).show();
                storeSupporterState();
            }
        }
    }

    /**
     * Sets the flag in memory and then persists it through Config.storeUserSettings, so the status
     * survives a restart.
     */
    private void storeSupporterState() {
        Config.main_is_supporter = true;
        Config.storeUserSettings();
    }

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = (result, purchase) -> {
        // A failed or cancelled purchase is only logged; the buttons and the supporter flag stay
        // as they were.
        if (result.isFailure()) {
            Log.d(TAG, "Error purchasing: " + result);
        } else {
            Log.d(TAG, "Purchased " + purchase.getSku());

            // Any successful purchase grants supporter status, whether its SKU is permanent or
            // not.
            storeSupporterState();
            consumeNonPermanent(purchase);

            Context c = ContextSingletons.getInstance();
            String message = getString(R.string.support_thank_you);
            Toast toast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    };

    private void consumeNonPermanent(Purchase purchase) {
        // For example, "support_3" is consumed so it can be bought again, while "support_3p" is
        // kept, so later inventory queries still report it and restoreSupporterState can find it.
        if (!purchase.getSku().endsWith("p")) {
            iabHelper.consumeAsync(purchase, null);
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = (result, inventory) -> {
        // On failure the method returns early, so all five buttons stay disabled.
        if (result.isFailure()) {
            Log.w(TAG, "Error querying inventory: " + result);
            return;
        }

        restoreSupporterState(inventory);

        // Each button is paired with its own tier's normal and permanent SKU.
        updateButtonWithSku(button_mini, SupportFragment.SKU_SUPPORT_1, SupportFragment.SKU_SUPPORT_1_PERMANENT, inventory);
        updateButtonWithSku(button_small, SupportFragment.SKU_SUPPORT_2, SupportFragment.SKU_SUPPORT_2_PERMANENT, inventory);
        updateButtonWithSku(button_normal, SupportFragment.SKU_SUPPORT_3, SupportFragment.SKU_SUPPORT_3_PERMANENT, inventory);
        updateButtonWithSku(button_big, SupportFragment.SKU_SUPPORT_4, SupportFragment.SKU_SUPPORT_4_PERMANENT, inventory);
        updateButtonWithSku(button_extra, SupportFragment.SKU_SUPPORT_5, SupportFragment.SKU_SUPPORT_5_PERMANENT, inventory);
    };

    private void setupBilling(Context context) {
        // The five key parts are joined in order pk1 to pk5 into the single key string that
        // IabHelper receives.
        iabHelper = new IabHelper(context, pk1 + pk2 + pk3 + pk4 + pk5);

        // The callback runs after startSetup has finished; on failure it shows a toast and queries
        // nothing, so the buttons stay disabled.
        iabHelper.startSetup(result -> {
                    if (!result.isSuccess()) {
                        Log.w(TAG, "Problem setting up In-app Billing: " + result);
                        Context c = ContextSingletons.getInstance();
                        Toast.makeText(c, getString(R.string.support_setup_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Log.d(TAG, "IabSetupFinished");

                    // Query for which products are purchased
                    List<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(SKU_SUPPORT_1);
                    additionalSkuList.add(SKU_SUPPORT_1_PERMANENT);
                    additionalSkuList.add(SKU_SUPPORT_2);
                    additionalSkuList.add(SKU_SUPPORT_2_PERMANENT);
                    additionalSkuList.add(SKU_SUPPORT_3);
                    additionalSkuList.add(SKU_SUPPORT_3_PERMANENT);
                    additionalSkuList.add(SKU_SUPPORT_4);
                    additionalSkuList.add(SKU_SUPPORT_4_PERMANENT);
                    additionalSkuList.add(SKU_SUPPORT_5);
                    additionalSkuList.add(SKU_SUPPORT_5_PERMANENT);
                    // true asks for SkuDetails of the listed SKUs as well, which
                    // updateButtonWithSku needs in order to show prices.
                    boolean queryAdditionalDetails = true;
                    iabHelper.queryInventoryAsync(queryAdditionalDetails, additionalSkuList, mQueryFinishedListener);

                }
        );
    }

    private void updateButtonWithSku(Button button, String normalSku, String permanentSku,
                                     Inventory inventory) {
        // Offer the normal SKU once the permanent one is owned, otherwise the permanent one
        String sku;
        // Example: if "support_2p" is owned, the button offers "support_2" at its price; otherwise
        // it offers "support_2p".
        if (inventory.hasPurchase(permanentSku)) {
            sku = normalSku;
            Log.d(TAG, "Found permanent purchase for " + permanentSku + ". Using normal SKU instead.");
        } else {
            sku = permanentSku;
        }

        SkuDetails skuDetails = inventory.getSkuDetails(sku);
        // Without details for the chosen SKU, the button keeps its original label and stays
        // disabled.
        if (skuDetails != null) {
            String price = skuDetails.getPrice();
            // The price is appended to the label as it is now, so a second call on the same button
            // would append another price.
            button.setText(button.getText() + " (" + price + ")");
            button.setOnClickListener(new PurchaseClickListener(sku));
            button.setEnabled(true);
        }
    }

    private void teardownBilling() {
        // The helper may be null if attach never reached setupBilling or teardown already ran;
        // nulling it afterwards makes a repeated teardown do nothing.
        if (iabHelper != null) iabHelper.dispose();
        iabHelper = null;
    }

    /**
     * Holds the SKU that was chosen when the inventory query finished, so a click buys that exact
     * SKU.
     */
    private class PurchaseClickListener implements View.OnClickListener {

        private final String sku;

        PurchaseClickListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "Launched purchase for " + sku);
            String extraData = "bGoa+V7g/rtDXvKRqq+JTrn45QZ6PiQ6o46f9zvJ";
            try {
                // The purchase flow runs on the fragment's host activity with request code 10001
                // and a fixed extra data string, and its result goes to mPurchaseFinishedListener.
                iabHelper.launchPurchaseFlow(SupportFragment.this.getActivity(),
                        sku, 10001, mPurchaseFinishedListener, extraData);
            } catch (IllegalStateException e) {
                Log.d(TAG, "Could not start purchase, because other purchase is pending.");
                Context c = ContextSingletons.getInstance();
                String message = "Could not start purchase. Please try again later.";
                Toast toast = Toast.makeText(c, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    //-------------------------------------------------------------------

    private void initializeButtons(View view) {
        // All five buttons start disabled; only updateButtonWithSku enables them, once their SKU
        // details are known.
        button_mini = (Button) view.findViewById(R.id.support_button_mini);
        button_mini.setEnabled(false);

        button_small= (Button) view.findViewById(R.id.support_button_small);
        button_small.setEnabled(false);

        button_normal = (Button) view.findViewById(R.id.support_button_normal);
        button_normal.setEnabled(false);

        button_big = (Button) view.findViewById(R.id.support_button_big);
        button_big.setEnabled(false);

        button_extra = (Button) view.findViewById(R.id.support_button_extra);
        button_extra.setEnabled(false);
    }

}
