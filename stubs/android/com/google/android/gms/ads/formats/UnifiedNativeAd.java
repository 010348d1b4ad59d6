// Stand-in for Google Mobile Ads' (19.x) UnifiedNativeAd: the assets the app reads from a loaded native ad.
// No native ad loads in this build, so nothing creates one.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.VideoController;

public abstract class UnifiedNativeAd {
    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getCallToAction();
    public abstract Image getIcon();
    public abstract String getPrice();
    public abstract String getStore();
    public abstract Double getStarRating();
    public abstract String getAdvertiser();
    public abstract VideoController getVideoController();
    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
