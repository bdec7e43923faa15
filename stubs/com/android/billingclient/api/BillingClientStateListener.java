// Stand-in for the Play Billing interface BillingClientStateListener: connection setup events.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
