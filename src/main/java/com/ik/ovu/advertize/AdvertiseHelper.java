/*
 * Defines what an ad provider does for an activity: build its content view, find and fill an ad
 * slot, show and reload an interstitial, and follow pause, resume and destroy.
 */
package com.ik.ovu.advertize;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdvertiseHelper {
    public abstract ViewGroup findAdvertiseHolder(Activity activity);

    /**
     * This default has no ad slot: the layout is inflated alone, without a parent.
     */
    public View createContentView(Activity activity, int layoutId) {
        LayoutInflater inflater = activity.getLayoutInflater();
        return inflater.inflate(layoutId, null);
    }

    public abstract void inflateAdd(ViewGroup holder);
    public abstract void displayInterstitial(Context context);
    public abstract void requestNewInterstitial();
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
}
