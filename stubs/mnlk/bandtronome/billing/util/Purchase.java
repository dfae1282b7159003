// Stand-in for the app store's billing service, which is not part of this build.
package mnlk.bandtronome.billing.util;

/**
 * One purchase of one SKU. The stand-in never completes a purchase, so it never hands one out
 * itself.
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() { return mSku; }
}
