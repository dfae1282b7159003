// Stand-in for the app store's billing service, which is not part of this build.
package mnlk.bandtronome.billing.util;

/**
 * Purchases owned and store details, as answered by an inventory query. The stand-in always
 * answers unpaid: nothing is owned and the store knows no SKU.
 */
public class Inventory {

    Inventory() {
    }

    /** Always false: nothing has been bought. */
    public boolean hasPurchase(String sku) {
        return false;
    }

    /** Always null: there are no store details, so no prices. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
