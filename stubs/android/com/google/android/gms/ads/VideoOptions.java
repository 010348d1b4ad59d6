// Stand-in for Google Mobile Ads' VideoOptions: the video options of a native ad, which no ad here plays.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {}

    public static final class Builder {
        public Builder setStartMuted(boolean startMuted) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
