// Stand-in for Google Mobile Ads' AdSize: the size of a banner, which no banner here is shown at.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private AdSize() {}

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) { return new AdSize(); }
}
