/*
 * Builds activity screens inside a shared base layout, places Google Mobile Ads banners in its ad
 * slot, and drives one interstitial ad. createContentView wraps the activity's layout,
 * findAdvertiseHolder finds the ad slot in that wrapped view, and inflateAdd puts a banner there
 * and records it. Recording each banner lets pause, resume and destroy forward lifecycle calls to
 * every banner. Whichever display method runs first creates the interstitial lazily, and both
 * methods then share it. The ads-disabled setting hides banners and blocks the splash
 * interstitial.
 */
package com.ik.ovu.advertize;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ik.ovu.R;
import com.ik.ovu.activities.StartActivity;
import com.ik.ovu.events.AdmobEvent;
import com.ik.ovu.settings.SettingsDataHelper;
import com.ik.ovu.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

public class AdmobAdvertiseHelper extends AdvertiseHelper {
    /**
     * Holds every banner created by inflateAdd so the lifecycle methods can reach them; entries
     * are never removed, even after destroy.
     */
    private List<AdView> adViewList = new ArrayList<>();
    public static final String ADUNITID_BANNER = "ca-app-pub-0000000000000000/0000000000";
    public static final String ADUNITID_INTERSTITIAL = "ca-app-pub-0000000000000000/1111111111";
    /**
     * The single interstitial shared by displayInterstitial and displaySplashInterstitial; it is
     * null until one of them runs.
     */
    public InterstitialAd interstitial;

    @Override
    public View createContentView(Activity activity, int layoutId) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View baseView = inflater.inflate(R.layout.activity_base, null);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The caller's layout is inflated without a parent and added to base_content with
        // MATCH_PARENT params, so it fills that frame while the rest of activity_base, including
        // the ad slot, stays around it.
        FrameLayout baseContent = (FrameLayout) baseView.findViewById(R.id.base_content);
        View content = inflater.inflate(layoutId, null);
        baseContent.addView(content, lp);

        return baseView;
    }

    @Override
    public ViewGroup findAdvertiseHolder(Activity activity) {
       // Returns null when the activity's view was not built by createContentView and so has no
       // base_advertising view; inflateAdd skips a null holder.
       return  (ViewGroup) activity.findViewById(R.id.base_advertising);
    }

    @Override
    public void inflateAdd(ViewGroup holder) {
        if(holder!= null) {

            AdView adView = new AdView(holder.getContext());
            adView.setAdUnitId(ADUNITID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            // This listener only forwards to the default handler.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });

            holder.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Recorded so pause, resume and destroy reach this banner.
            adViewList.add(adView);
        }
    }

    @Override
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Relies on interstitial already existing, which only the two display methods arrange.
        interstitial.loadAd(adRequest);
    }

    @Override
    public void displayInterstitial(Context context) {
        if (interstitial == null) {
            // Create the interstitial.
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(ADUNITID_INTERSTITIAL);

            // Attached only when the interstitial is first created here; both a failed load and a
            // closed ad post an AdmobEvent on the bus so subscribers can carry on.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    BusProvider.getInstance().post(new AdmobEvent());
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BusProvider.getInstance().post(new AdmobEvent());
                }
            });


        }

        // Show the ad if it's ready, then load the next one.
        if ((StartActivity.admobIter == 10) && interstitial.isLoaded()) {
            // Reached only when the counter is exactly 10 and an ad is loaded; with the counter at
            // 9 or 11, or no ad ready, nothing happens. After showing, the next ad is requested
            // and the counter restarts at 0.
            interstitial.show();
            requestNewInterstitial();
            StartActivity.admobIter = 0;
        }

    }

    public void displaySplashInterstitial(Context context, AdListener listener) {
        if (interstitial == null) {
            // Create the interstitial.
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(ADUNITID_INTERSTITIAL);
        }

        // The listener is replaced on every call, so the AdmobEvent listener set by
        // displayInterstitial no longer applies to the shared interstitial after this.
        interstitial.setAdListener(listener);
        // Shows only an ad that is already loaded, and only when ads are not disabled; this method
        // never requests a load itself.
        if (interstitial.isLoaded() && !SettingsDataHelper.isAdsDisabled()) interstitial.show();
    }

    @Override
    public void pause() {
        for (AdView adView : adViewList) {
            // With ads disabled, the banner is hidden instead of paused; resume applies the same
            // rule.
            if (SettingsDataHelper.isAdsDisabled()) adView.setVisibility(View.GONE);
            else adView.pause();
        }
    }

    @Override
    public void resume() {
        for (AdView adView : adViewList) {
            if (SettingsDataHelper.isAdsDisabled()) adView.setVisibility(View.GONE);
            else adView.resume();
        }
    }

    @Override
    public void destroy() {
        for (AdView adView : adViewList) {
            // Destroyed banners stay in adViewList.
            adView.destroy();
        }
    }
}
