/*
 * Single-method callback a caller implements to learn an ad was closed.
 */
package com.ralvovio.demo.utils.adv;

public interface AdsInterstitialListener {

    void onClosed();

}
