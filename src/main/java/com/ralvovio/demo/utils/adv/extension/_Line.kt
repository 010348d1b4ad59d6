/*
 * Runs the looping native ad on the line list screen from the activity's lifecycle hooks. One
 * file-level controller is built lazily from the layoutAds view. It is stopped on pause and before
 * each new preload, and resumed on resume. Destroy drops it so the next activity builds a fresh
 * controller around its own view.
 */
package com.ralvovio.demo.utils.adv.extension

import android.view.View

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.demo.ui.LineListActivity
import com.ralvovio.demo.utils.adv.AdmobProviders
import com.ralvovio.demo.utils.adv.AdsHelper
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.demo.utils.adv.impl.NativeAds
import com.ralvovio.ui.R

private const val TAG = "ads-lines"

/**
 * This lives at file level, not per activity, so destroy must null it; otherwise a new activity
 * would reuse a controller built on the old activity's view.
 */
private var nativeController: NativeAds.Controller? = null

fun LineListActivity.prepare() {
    nativeController?.stop()

    // Preloading runs inside the callback given to loadCreateAds, not directly here.
    AdsHelper.loadCreateAds {
        prepareNormal()
    }
}

fun LineListActivity.resume() {
    prepareNormal()
    displayNative(true)
}

fun LineListActivity.pause() {
    nativeController?.stop()
}

fun LineListActivity.destroy() {
    pause()

    nativeController = null
}

private fun LineListActivity.prepareNormal() {
    if (nativeEnable()) {
        AdmobProviders.prepareNative(this, Unit.Lines)
    }
}

/**
 * resume is nullable: only true resumes the controller, while false or null start it.
 */
fun LineListActivity.displayNative(resume: Boolean? = false) {
    if (!nativeEnable()) return

    val controller = nativeController()

    if (resume == true) {
        controller?.resume()
    } else {
        controller?.start()
    }
}

fun LineListActivity.nativeEnable() = adsLineEnable()

fun LineListActivity.nativeController(): NativeAds.Controller? {
    if (nativeController == null) {
        // The cast throws if layoutAds is not a UnifiedNativeAdView.
        nativeController = AdmobProviders.loopNative(this, Unit.Lines, findViewById<View>(R.id.layoutAds) as UnifiedNativeAdView)
    }

    return nativeController
}
