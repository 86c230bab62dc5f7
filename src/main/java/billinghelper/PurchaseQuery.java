package billinghelper;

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
		// connected, so the helper takes both lists at once
		checkPurchases.billingHelper.addFakeInAppPurchases();
		checkPurchases.billingHelper.addFakeSubsPurchases();
		callback.onComplete();
	}
}
