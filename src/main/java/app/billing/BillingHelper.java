package app.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;

import java.util.List;

import billingapi.Callback;

/**
 * Runs requests on the billing client once it is connected and keeps what the client reports
 * as bought.
 */
public final class BillingHelper {
    public final a_2 billingClient;
    public List<SkuDetails> skuDetailsList;
    public List<Purchase> inAppPurchases;
    public List<Purchase> subsPurchases;

    // The activity is where the billing library would show its purchase screen; the client
    // shows none.
    public BillingHelper(Activity activity, a_2 billingClient) {
        this.billingClient = billingClient;
    }

    // Runs the request now if the client is connected, otherwise once its setup has ended.
    public final void executeWhenConnected(Runnable request) {
        if (billingClient.a()) {
            request.run();
        } else {
            billingClient.startConnection(new Callback() {
                @Override
                public void onComplete() {
                    request.run();
                }
            });
        }
    }

    public final void executeRequest(Runnable request) {
        executeWhenConnected(request);
    }

    // Takes the in-app purchases the client reports as bought.
    public final void addFakeInAppPurchases() {
        executeWhenConnected(() -> inAppPurchases = billingClient.queryPurchases("inapp"));
    }

    // Takes the subscriptions the client reports as bought.
    public final void addFakeSubsPurchases() {
        executeWhenConnected(() -> subsPurchases = billingClient.queryPurchases("subs"));
    }
}
