// Stand-in for the Play Billing interface AcknowledgePurchaseResponseListener: the answer to an
// acknowledge request.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
