/*
 * Appends subscription details to CheckPurchases.skuDetails only while exactly the 17 in-app
 * details are stored, so a repeated answer cannot grow it past 23 and the next CheckPurchases
 * instance finds it complete.
 */
package ddd.dispair.eu.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import billingapi.SkuDetailsListener;

public final class SubsDetailsListener implements SkuDetailsListener {

        @Override
        public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            if (billingResult.a == 0 && CheckPurchases.skuDetails.size() == 17) {

                if (list != null && list.size() != 0) {

                    for (SkuDetails sD: list) {

                        CheckPurchases.skuDetails.add(sD);

                    }
                }
            }
        }
    }
