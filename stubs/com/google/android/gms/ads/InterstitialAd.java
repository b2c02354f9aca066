// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd. Ads are not rebuilt:
// no interstitial ever loads, so none is shown and the listener is never called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No ad network: nothing is loaded and the listener is not called.
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Only a loaded ad can be shown, and none ever loads.
    }
}
