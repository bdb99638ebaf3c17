// Stand-in for Google Mobile Ads (play-services-ads, pre-20 API) rewarded.RewardedAd: loads fail unless MobileAds.setTestAdsLoad(true); a shown ad is watched to the end at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

/**
 * Unlike the real SDK, where the reward and closing come later as the user watches and closes a
 * full-screen ad, show runs the opened, reward and closed callbacks at once, in order, inside the
 * call.
 */
public class RewardedAd {
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        final boolean load = MobileAds.getTestAdsLoad();
        MobileAds.runOnMain(new Runnable() {
            @Override
            public void run() {
                loaded = load;
                if (callback == null) {
                    return;
                }
                if (load) {
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(0);
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
            @Override
            public String getType() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
        callback.onRewardedAdClosed();
    }
}
