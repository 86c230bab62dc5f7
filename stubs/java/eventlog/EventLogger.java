// Stands in for the billing library's logger of API calls and failures.
package eventlog;

import billinglog.BillingEvent;
import billinglog.Logger;

public final class EventLogger {
	public void logApiCall(BillingEvent event) {
		Logger.debug("BillingLogger", event.text);
	}

	public void logFailure(BillingEvent event) {
		Logger.warn("BillingLogger", event.text);
	}
}
