// Stands in for the billing library's acknowledge call, run on the client's executor.
package billingapi;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import java.util.concurrent.Callable;

public final class AcknowledgeRequest implements Callable<Object> {
	private final a_2 client;
	private final AcknowledgeParams params;
	private final AcknowledgeListener listener;

	// the last argument picks the body of the library's shared lambda class; the stand-in has one
	public AcknowledgeRequest(a_2 client, AcknowledgeParams params, AcknowledgeListener listener, int body) {
		this.client = client;
		this.params = params;
		this.listener = listener;
	}

	// marks the owned purchase with this token as acknowledged, then tells the listener on the main thread
	@Override
	public Object call() throws Exception {
		for (Purchase p : a_2.owned) {
			if (params.purchaseToken.equals(p.c.optString("token", p.c.optString("purchaseToken")))) {
				p.c.put("acknowledged", true);
			}
		}
		client.c().post(listener::onAcknowledgeResponse);
		return null;
	}
}
