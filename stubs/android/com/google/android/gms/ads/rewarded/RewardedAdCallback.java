// Stand-in for Google Mobile Ads' (19.x) RewardedAdCallback.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {}
    public void onRewardedAdClosed() {}
    public void onUserEarnedReward(RewardItem reward) {}
}
