// Stand-in for Google Mobile Ads (play-services-ads, pre-20 API) InterstitialAd: loads fail unless MobileAds.setTestAdsLoad(true); showing opens nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // no ad unit to load from
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        final boolean load = MobileAds.getTestAdsLoad();
        MobileAds.runOnMain(new Runnable() {
            @Override
            public void run() {
                loaded = load;
                if (adListener == null) {
                    return;
                }
                if (load) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** A loaded ad is used up by showing it; the listener hears it open. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }
}
