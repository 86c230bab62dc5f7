// Stands in for the billing library's table of the results it answers with.
package com.android.billingclient.api;

public final class d_2 {
	public static final BillingResult OK = new BillingResult(0);
	public static final BillingResult USER_CANCELED = new BillingResult(1);
	public static final BillingResult SERVICE_TIMEOUT = new BillingResult(-3);
	// the service cannot acknowledge purchases
	public static final BillingResult b = new BillingResult(-2);
	// the purchase token is missing
	public static final BillingResult h = new BillingResult(5);
	// the service is not connected
	public static final BillingResult k = new BillingResult(-1);
}
