// Stands in for the billing library's PurchasesUpdatedListener.
package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
