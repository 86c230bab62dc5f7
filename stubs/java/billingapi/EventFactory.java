// Stands in for the billing library's builder of the events it logs about its API calls.
package billingapi;

import com.android.billingclient.api.BillingResult;

import billinglog.BillingEvent;

public final class EventFactory {
	public static BillingEvent apiCallEvent(int api) {
		return new BillingEvent("api " + api + " called");
	}

	public static BillingEvent failureEvent(int reason, int api, BillingResult result) {
		return new BillingEvent("api " + api + " failed, reason " + reason + ", response " + result.a);
	}
}
