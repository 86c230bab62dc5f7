// Stands in for the billing library's connection to the Play Store's billing service; here the
// service is the stand-in client itself, in this process.
package billingapi;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.billingclient.api.a_2;

public final class BillingServiceConnection implements ServiceConnection {
	public final Object lock = new Object();
	public Callback listener;
	public boolean disconnected;
	private final a_2 client;

	public BillingServiceConnection(a_2 client, Callback listener) {
		this.client = client;
		this.listener = listener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		synchronized (lock) {
			if (!disconnected) listener.onComplete();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		client.a = 0;
		synchronized (lock) {
			if (listener != null) listener.onDisconnected();
		}
	}
}
