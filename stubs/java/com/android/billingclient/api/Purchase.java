// Stands in for the billing library's Purchase: c is the purchase's JSON record.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class Purchase {
	public final JSONObject c;

	public Purchase(String json) throws JSONException {
		c = new JSONObject(json);
	}

	// the bought products
	public final ArrayList<String> b() {
		ArrayList<String> skus = new ArrayList<>();
		skus.add(c.optString("productId"));
		return skus;
	}

	public final ArrayList<String> getSkus() {
		return b();
	}

	// the purchase time in milliseconds
	public final long a() {
		return c.optLong("purchaseTime");
	}
}
