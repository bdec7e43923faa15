// Stand-in for the Play Billing interface SkuDetailsResponseListener: the answer to a product
// details query.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
