// Stands in for the billing library's BillingResult: a is the response code.
package com.android.billingclient.api;

public final class BillingResult {
	public final int a;

	public BillingResult(int code) {
		a = code;
	}
}
