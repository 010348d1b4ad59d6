// Stand-in for Google Mobile Ads' VideoController: the video state of a native ad (this build has no video content).
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public boolean hasVideoContent() { return false; }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }
    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoEnd() {}
    }
}
