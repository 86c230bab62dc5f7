package app.billing;

import com.android.billingclient.api.SkuDetails;

/**
 * Starts the purchase flow of one product; the result reaches CheckPurchases.onPurchasesUpdated.
 */
public final class PurchaseRequest implements Runnable {
    private final BillingHelper billingHelper;
    private final SkuDetails sku;

    public PurchaseRequest(BillingHelper billingHelper, SkuDetails sku) {
        this.billingHelper = billingHelper;
        this.sku = sku;
    }

    @Override
    public void run() {
        billingHelper.billingClient.launchBillingFlow(sku);
    }
}
