package billinghelper;

import app.billing.BillingHelper;
import billingapi.Callback;
import ddd.dispair.eu.billing.CheckPurchases;

// loads the bought products and subscriptions into the billing helper, then tells the callback
public final class PurchaseQuery implements Runnable {
	private final CheckPurchases checkPurchases;
	private final Callback callback;

	public PurchaseQuery(CheckPurchases checkPurchases, Callback callback) {
		this.checkPurchases = checkPurchases;
		this.callback = callback;
	}

	@Override
	public void run() {
		if (!checkPurchases.billingClient.a()) {
			callback.onDisconnected();
			return;
		}
		BillingHelper helper = checkPurchases.billingHelper;
		helper.inAppPurchases = checkPurchases.billingClient.queryPurchases("inapp");
		helper.subsPurchases = checkPurchases.billingClient.queryPurchases("subs");
		callback.onComplete();
	}
}
