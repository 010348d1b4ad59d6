/*
 * Single-method callback signalled when an ad's video playback finishes.
 */
package com.ralvovio.demo.utils.adv;

public interface AdsNativeListener {

    void onVideoFinished();

}
