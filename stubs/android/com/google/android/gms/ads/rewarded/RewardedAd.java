// Stand-in for Google Mobile Ads' (19.x) RewardedAd: loads report no fill to the load callback, so it is never
// loaded and show() does nothing.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    public RewardedAd(Context context, String adUnitId) {}

    public boolean isLoaded() { return false; }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        AdRequest.reportNoFill(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        // Nothing was loaded, so there is nothing to show.
    }
}
