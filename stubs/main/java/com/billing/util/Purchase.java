package com.billing.util;

/** Stand-in for one billing purchase: the SKU bought. */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
