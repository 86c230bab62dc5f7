/*
 * Billing callback whose completion hook does nothing when called.
 */
package ddd.dispair.eu;

import billingapi.Callback;

public final class NoOpCallback implements Callback {

    @Override
    public final void onComplete() {}
}
