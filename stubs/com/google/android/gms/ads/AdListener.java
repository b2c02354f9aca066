// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: ad events, each ignored
// unless a subclass overrides it. The stand-in ads never report any.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
