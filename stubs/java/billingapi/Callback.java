// Stands in for the billing library's BillingClientStateListener: told when the client's setup
// has ended (the purchases are loaded) and when the client drops.
package billingapi;

public interface Callback {
	default void onComplete() {}

	default void onDisconnected() {}
}
