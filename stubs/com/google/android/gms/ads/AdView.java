// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView. Ads are not rebuilt: the
// banner is an empty view that loads nothing and never calls its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No ad network: nothing is loaded, the view stays empty and the listener is not called.
    }

    public void pause() {
        // Nothing is loaded, so nothing runs that could be paused.
    }

    public void resume() {
        // Nothing is loaded, so nothing was paused.
    }

    public void destroy() {
        adListener = null;
    }
}
