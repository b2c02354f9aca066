package com.ik.ovu.purchase.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import storebilling.StoreBillingService;

/**
 * The app's client of the store's in-app billing. A purchase request goes to the store's billing
 * service; its answer comes back as the result of a purchase flow, which handleActivityResult turns
 * into an IabResult (and a Purchase when paid) for the flow's listener.
 */
public class IabHelper {

    /**
     * Called once per purchase flow, on the thread that finished it.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final String mPackageName;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mPackageName = context.getPackageName();
    }

    /**
     * Asks the store to sell the item and ends by calling the listener with the outcome.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        handleActivityResult(requestCode, Activity.RESULT_OK, StoreBillingService.purchase(mPackageName, sku));
    }

    /**
     * Finishes the running purchase flow with the store's answer (resultCode is not needed: the
     * answer's own response code tells paid from unpaid). Returns false when the result belongs
     * to no running flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String sku = data.getStringExtra(StoreBillingService.SKU);
        int response = data.getIntExtra(StoreBillingService.RESPONSE_CODE, StoreBillingService.RESULT_UNPAID);
        if (response == StoreBillingService.RESULT_PAID) {
            listener.onIabPurchaseFinished(new IabResult(response, "Success"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Item not paid: " + sku), null);
        }
        return true;
    }
}
