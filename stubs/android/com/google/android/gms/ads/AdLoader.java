// Stand-in for Google Mobile Ads' AdLoader (native ads): loadAd reports no fill to the AdListener given to the Builder.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * The Builder keeps only the AdListener. loadAd fetches nothing and only posts a no-fill
 * onAdFailedToLoad on the main looper, so no native ad ever arrives.
 */
public final class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) AdRequest.reportNoFill(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public static final class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {}

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) { return this; }
        public Builder withAdListener(AdListener listener) { adListener = listener; return this; }
        public Builder withNativeAdOptions(NativeAdOptions options) { return this; }

        public AdLoader build() { return new AdLoader(adListener); }
    }
}
