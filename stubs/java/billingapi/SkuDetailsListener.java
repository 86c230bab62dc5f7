// Stands in for the billing library's SkuDetailsResponseListener.
package billingapi;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SkuDetailsListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list);
}
