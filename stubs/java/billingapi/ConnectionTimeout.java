// Stands in for the billing library's timeout of a call to its service.
package billingapi;

import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;

public final class ConnectionTimeout implements Runnable {
	private final a_2 client;
	private final AcknowledgeListener listener;

	// the last argument picks the body of the library's shared lambda class; the stand-in has one
	public ConnectionTimeout(a_2 client, AcknowledgeListener listener, int body) {
		this.client = client;
		this.listener = listener;
	}

	@Override
	public void run() {
		client.f.logFailure(EventFactory.failureEvent(24, 3, d_2.SERVICE_TIMEOUT));
		listener.onAcknowledgeResponse();
	}
}
