/*
 * Shows the splash ad for SplashActivity, calling go() from the display callback, and reports
 * SplashAds.isShowing.
 */
package com.ralvovio.demo.utils.adv.extension

import com.ralvovio.demo.ui.SplashActivity
import com.ralvovio.demo.utils.adv.AdmobProviders
import com.ralvovio.demo.utils.adv.impl.SplashAds

fun SplashActivity.display() {
    AdmobProviders.displaySplash(this) {
        this.go()
    }
}

fun SplashActivity.isDisplaying(): Boolean = SplashAds.isShowing
