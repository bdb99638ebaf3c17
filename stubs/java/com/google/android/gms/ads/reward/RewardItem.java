// Stand-in for Google Mobile Ads (play-services-ads, pre-20 API) reward.RewardItem: the reward of a watched rewarded video.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
