// Stands in for the billing library's BillingClient (the Play Store's billing service included).
// It answers unpaid: it owns only the purchases in the list owned, which only test code fills;
// product details come from catalogue.txt beside this class; a purchase flow ends unbought.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import billingapi.BillingServiceConnection;
import billingapi.Callback;
import billingapi.PurchasesListener;
import billingapi.SkuDetailsListener;
import billinglog.Logger;
import eventlog.EventLogger;

public final class a_2 {
	// the purchases the account owns; only test code adds to it
	public static final List<Purchase> owned = new ArrayList<>();

	// 0 disconnected, 2 connected, 3 closed for good
	public int a;
	public final Updates d;
	public final Context e;
	public final EventLogger f = new EventLogger();
	// the connected service's products: sku=type|title|price|description
	public Properties g;
	public BillingServiceConnection h;
	// the service acknowledges purchases
	public boolean l;
	public ExecutorService t;

	public a_2(Context context, PurchasesListener listener) {
		e = context;
		d = new Updates(listener);
	}

	// hands purchase updates to the app until the connection ends
	public static final class Updates {
		public PurchasesListener listener;

		Updates(PurchasesListener listener) {
			this.listener = listener;
		}

		public void unregister() {
			listener = null;
		}
	}

	// whether the client is connected
	public final boolean a() {
		return a == 2;
	}

	// the handler for answers on the main thread
	public final Handler c() {
		return new Handler(Looper.getMainLooper());
	}

	// the answer when a call could not be handed to the service
	public final BillingResult e() {
		return d_2.k;
	}

	// runs the call on the executor; onTimeout runs if it has not ended after timeout ms
	public final Future<?> g(Callable<?> call, long timeout, Runnable onTimeout, Handler handler) {
		try {
			if (t == null) t = Executors.newSingleThreadExecutor();
			Future<?> future = t.submit(call);
			handler.postDelayed(() -> {
				if (!future.isDone()) {
					future.cancel(true);
					onTimeout.run();
				}
			}, timeout);
			return future;
		} catch (RejectedExecutionException ex) {
			return null;
		}
	}

	// connects to the service, which lives in this process; the setup of a closed client ends at once
	public final void startConnection(Callback listener) {
		if (a == 3) {
			listener.onComplete();
			return;
		}
		g = new Properties();
		try (Reader reader = new InputStreamReader(a_2.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8)) {
			g.load(reader);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		l = true;
		a = 2;
		h = new BillingServiceConnection(this, listener);
		h.onServiceConnected(null, null);
	}

	// answers with the catalogue's products of this type, in the order asked
	public final void querySkuDetails(String type, List<String> skus, SkuDetailsListener listener) {
		if (!a()) {
			listener.onSkuDetailsResponse(d_2.k, null);
			return;
		}
		List<SkuDetails> list = new ArrayList<>();
		for (String sku : skus) {
			String product = g.getProperty(sku, "");
			if (product.startsWith(type + "|")) {
				String[] field = product.split("\\|");
				list.add(new SkuDetails(new JSONObject(Map.of("productId", sku, "type", type,
						"title", field[1], "price", field[2], "description", field[3]))));
			}
		}
		listener.onSkuDetailsResponse(d_2.OK, list);
	}

	// the owned purchases of this type, null when not connected
	public final List<Purchase> queryPurchases(String type) {
		if (!a()) return null;
		List<Purchase> list = new ArrayList<>();
		for (Purchase p : owned) {
			if (g.getProperty(p.b().get(0), "").startsWith(type + "|")) list.add(p);
		}
		return list;
	}

	// the purchase flow: nobody buys here, so it ends as cancelled by the user
	public final void launchBillingFlow(SkuDetails sku) {
		BillingResult result = a() ? d_2.USER_CANCELED : d_2.k;
		Logger.debug("BillingClient", "Purchase flow for " + sku.getSku() + " ended with response " + result.a);
		if (d.listener != null) d.listener.onPurchasesUpdated(result, null);
	}
}
