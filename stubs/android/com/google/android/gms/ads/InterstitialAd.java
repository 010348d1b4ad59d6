// Stand-in for Google Mobile Ads' (19.x) InterstitialAd: loads report no fill to the AdListener, so it never
// becomes loaded and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener adListener) { this.adListener = adListener; }
    public AdListener getAdListener() { return adListener; }
    public void setImmersiveMode(boolean immersiveMode) {}

    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) AdRequest.reportNoFill(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void show() {
        // Nothing was loaded, so there is nothing to show.
    }
}
