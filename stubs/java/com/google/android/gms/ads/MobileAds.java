// Stand-in for Google Mobile Ads (play-services-ads, pre-20 API) MobileAds: initialization completes at once; no ad ever loads unless a test calls setTestAdsLoad(true).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static boolean testAdsLoad = false;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Like the SDK, the listener hears the completion later on the main thread, not inside this call.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            }
        });
    }

    /** The older rewarded-video API's shared instance. */
    public static com.google.android.gms.ads.reward.RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new com.google.android.gms.ads.reward.StandInRewardedVideoAd(context);
    }

    /** Test hook: true makes every later ad load succeed (with a placeholder), false (the default) makes it fail. */
    public static void setTestAdsLoad(boolean load) {
        testAdsLoad = load;
    }

    /** Read by the stand-in's ad classes (also those of other packages) when a load starts. */
    public static boolean getTestAdsLoad() {
        return testAdsLoad;
    }

    /**
     * Load results arrive asynchronously, so a listener set right after loadAd() still hears them
     * (used by the stand-in's ad classes, also those of other packages).
     */
    public static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
