// Stand-in for the Play Billing class Purchase: plain purchase data. The stand-in BillingClient
// never returns one; PurchasesResult here is always built with an empty list.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;

    /**
     * Play Billing builds a Purchase from its JSON data and signature instead of these fields.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    /**
     * Always false here, whereas Play Billing reads this flag from the purchase data.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
