package com.billing.util;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the billing inventory: the purchases owned, by SKU. Here nothing is ever owned. */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
