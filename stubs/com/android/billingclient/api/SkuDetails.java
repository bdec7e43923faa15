// Stand-in for the Play Billing class SkuDetails: a product's id and price. The stand-in store has
// no products, so none is ever created.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    private SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
