// Stands in for the billing library's logged event record.
package billinglog;

public final class BillingEvent {
	public final String text;

	public BillingEvent(String text) {
		this.text = text;
	}
}
