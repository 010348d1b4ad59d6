// Stand-in for Google Mobile Ads' AdRequest (19.x API used by utils/adv). No ad service is reached from this build:
// every load made with a request reports "no fill" (ERROR_CODE_NO_FILL) to the caller's callback on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    /** Stand-in helper: hands a failed load back to the caller on the main looper, as the ad SDK answers there. */
    public static void reportNoFill(Runnable report) { new Handler(Looper.getMainLooper()).post(report); }

    public static final class Builder {
        public Builder addTestDevice(String id) { return this; }

        public AdRequest build() { return new AdRequest(); }
    }
}
