// Stand-in for Google Mobile Ads' MobileAds: no SDK to start, and no ad plays sound.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {}

    public static void setAppVolume(float volume) {}
}
