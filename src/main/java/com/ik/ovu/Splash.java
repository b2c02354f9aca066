package com.ik.ovu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.ik.ovu.activities.WelcomeActivity;
import com.ik.ovu.advertize.AdmobAdvertiseHelper;
import com.ik.ovu.settings.SettingsDataHelper;

/**
 * The launcher: shows the splash interstitial when one is loaded and leads on to WelcomeActivity,
 * the entry screen, when it closes or at once when none shows.
 */
public class Splash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdmobAdvertiseHelper advertiseHelper = new AdmobAdvertiseHelper();
        advertiseHelper.displaySplashInterstitial(this, new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                openWelcome();
            }
        });
        if (!advertiseHelper.interstitial.isLoaded() || SettingsDataHelper.isAdsDisabled()) {
            openWelcome();
        }
    }

    private void openWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
