// Stands in for the billing library's SkuDetails: b is the product's JSON record.
package com.android.billingclient.api;

import org.json.JSONObject;

public final class SkuDetails {
	public final JSONObject b;

	public SkuDetails(JSONObject b) {
		this.b = b;
	}

	public final String getSku() {
		return b.optString("productId");
	}

	public final String getTitle() {
		return b.optString("title");
	}
}
