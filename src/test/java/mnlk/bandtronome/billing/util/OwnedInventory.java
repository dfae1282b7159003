package mnlk.bandtronome.billing.util;

/**
 * Test-only answer of the store: owns one permanent support tier and knows the price of that
 * tier's normal SKU, as a user who paid once would see it. The stand-in itself always answers unpaid.
 */
public class OwnedInventory extends Inventory {
    private final String permanentSku;
    private final String price;

    public OwnedInventory(String permanentSku, String price) {
        this.permanentSku = permanentSku;
        this.price = price;
    }

    @Override
    public boolean hasPurchase(String sku) {
        return permanentSku.equals(sku);
    }

    @Override
    public SkuDetails getSkuDetails(String sku) {
        return permanentSku.equals(sku + "p") ? new SkuDetails(price) : null;
    }
}
