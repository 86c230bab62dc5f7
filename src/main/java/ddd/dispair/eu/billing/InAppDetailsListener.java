/*
 * Keeps the first successful in-app product details answer in CheckPurchases.skuDetails; later
 * answers are ignored while it is set.
 */
package ddd.dispair.eu.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import billingapi.SkuDetailsListener;

public final class InAppDetailsListener implements SkuDetailsListener {

        @Override
        public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            if (billingResult.a == 0) {

                if (CheckPurchases.skuDetails == null) {

                    CheckPurchases.skuDetails = list;
                }
            }
        }
    }
