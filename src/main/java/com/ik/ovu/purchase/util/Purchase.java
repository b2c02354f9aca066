package com.ik.ovu.purchase.util;

/**
 * A finished purchase of one item.
 */
public class Purchase {
    String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
