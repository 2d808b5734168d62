// Stand-in for the Play Billing Library's Purchase: the product bought.
package com.android.billingclient.api;

public class Purchase {
    final String sku;

    /**
     * The argument is the SKU itself; the library's public constructor takes the purchase JSON and
     * its signature.
     */
    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
