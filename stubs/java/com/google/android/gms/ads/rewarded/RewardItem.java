// Stand-in for Google Mobile Ads (play-services-ads, pre-20 API) rewarded.RewardItem.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
