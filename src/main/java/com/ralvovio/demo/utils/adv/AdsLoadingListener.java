/*
 * Callback pair that reports whether an ad load completed or failed.
 */
package com.ralvovio.demo.utils.adv;

public interface AdsLoadingListener {

    void onComplete();
    void onFailed();

}
