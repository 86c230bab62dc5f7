// Stands in for the billing library's AcknowledgePurchaseResponseListener.
package billingapi;

public interface AcknowledgeListener {
	void onAcknowledgeResponse();
}
