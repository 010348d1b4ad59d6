// Stand-in for Google Mobile Ads' MobileAds: keeps the app id and the ad volume the app sets; no SDK to start.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static String appId;
    private static float appVolume = 1f;

    private MobileAds() {}

    public static void initialize(Context context, String applicationId) { appId = applicationId; }

    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("volume must be within [0, 1]");
        appVolume = volume;
    }


}
