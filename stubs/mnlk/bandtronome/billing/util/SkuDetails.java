// Stand-in for the app store's billing service, which is not part of this build.
package mnlk.bandtronome.billing.util;

/**
 * Store details of one SKU. Only the price is kept, already formatted for display, for example
 * "1,00 €".
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() { return mPrice; }
}
