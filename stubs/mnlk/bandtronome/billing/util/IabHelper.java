// Stand-in for the app store's billing service, which is not part of this build.
package mnlk.bandtronome.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * In-app billing helper that answers unpaid without talking to any store: setup succeeds, the
 * inventory owns nothing and has no details, a purchase fails with
 * BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE and a consume with
 * BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.
 * Every callback is posted to the main looper, never called from inside the request, so a
 * request made in Fragment.onAttach is answered after the fragment's views exist. After dispose()
 * no callback fires, not even one already posted.
 */
public class IabHelper {

    // Response codes of the store's billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Only touched on the main thread, like the callbacks. */
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabResult result, Purchase purchase);
    }

    /** The context and the public key are neither kept nor checked. */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        post(() -> listener.onIabSetupFinished(result));
    }

    /** The inventory is empty whatever is asked, with or without details. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    QueryInventoryFinishedListener listener) {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        Inventory inventory = new Inventory();
        post(() -> listener.onQueryInventoryFinished(result, inventory));
    }

    /** No store screen is started; the listener gets a failure and no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Billing is not available in this build.");
        post(() -> listener.onIabPurchaseFinished(result, null));
    }

    /** Nothing is owned, so nothing can be consumed. A null listener is allowed. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (listener == null) return;
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                "Item not owned: " + purchase.getSku());
        post(() -> listener.onConsumeFinished(result, purchase));
    }

    /** No purchase flow ever starts an activity, so no result is ever ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    /** Runs the callback on the main looper later, unless dispose() was called by then. */
    private void post(Runnable callback) {
        if (mDisposed) return;
        mHandler.post(() -> {
            if (!mDisposed) callback.run();
        });
    }
}
