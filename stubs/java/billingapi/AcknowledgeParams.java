// Stands in for the billing library's AcknowledgePurchaseParams.
package billingapi;

public final class AcknowledgeParams {
	public String purchaseToken;
}
