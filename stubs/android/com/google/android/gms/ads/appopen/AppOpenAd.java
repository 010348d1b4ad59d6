// Stand-in for Google Mobile Ads' (19.x) AppOpenAd: load reports no fill (LoadAdError code 3) to the callback.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private AppOpenAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback callback) {
        AdRequest.reportNoFill(() -> callback.onAppOpenAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")));
    }

    /** Never reached in this build (no ad ever loads); reports that nothing could be shown. */
    public void show(Activity activity, FullScreenContentCallback callback) {
        if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "The ad is not ready.", "com.google.android.gms.ads"));
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {}
        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {}
    }
}
