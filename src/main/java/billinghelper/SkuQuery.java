/*
 * Runnable that asks the billing client held by CheckPurchases for the details of the given
 * product ids of one type, and hands the answer to the listener.
 */
package billinghelper;

import java.util.List;

import billingapi.SkuDetailsListener;
import ddd.dispair.eu.billing.CheckPurchases;

// asks the billing client for the details of the products of one type
public final class SkuQuery implements Runnable {
	private final CheckPurchases checkPurchases;
	private final List<String> skus;
	private final String type;
	private final SkuDetailsListener listener;

	public SkuQuery(CheckPurchases checkPurchases, List<String> skus, String type, SkuDetailsListener listener) {
		this.checkPurchases = checkPurchases;
		this.skus = skus;
		this.type = type;
		this.listener = listener;
	}

	@Override
	public void run() {
		// Unlike PurchaseQuery, it does not check the connection before asking.
		checkPurchases.billingClient.querySkuDetails(type, skus, listener);
	}
}
