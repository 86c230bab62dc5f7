/*
 * Billing callback given to CheckPurchases.connect; a disconnect is simply ignored.
 */
package ddd.dispair.eu;

import billingapi.Callback;

public final class PurchaseCallback implements Callback
{
    @Override
    public final void onDisconnected()
    {
    }
}
