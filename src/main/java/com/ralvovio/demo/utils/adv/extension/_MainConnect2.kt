/*
 * Handles ads on the main connect fragment: it preloads splash, interstitial and native ads, shows
 * the splash, and shows the connect interstitial after a connection. prepareConnected first shows
 * an interstitial that is already ready, if display is allowed. Otherwise, with more than one
 * connection it polls once per second to show the ad. On the first connection it loads with
 * retries and shows the ad only if loading finished within the configured delay. File-level
 * subscriptions and controllers keep this state across calls, and destroy cancels them.
 */
package com.ralvovio.demo.utils.adv.extension

import android.view.View

import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.common.utils.Logs
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.demo.ui.MainConnectFragment2
import com.ralvovio.demo.utils.adv.AdmobProviders
import com.ralvovio.demo.utils.adv.AdsHelper
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.demo.utils.adv.impl.NativeAds
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.presentation.utils.SystemConfigManager.Companion.Ads
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

private val TAG = "ads-conn"

private var interstitialSubscription: Subscription? = null
private var loadSubscription: Subscription? = null
private var nativeController: NativeAds.Controller? = null
private var itemNativeController: NativeAds.Controller? = null

fun MainConnectFragment2.prepare() {
    if (splashEnable().and(adsLoadEnable())) {
        // context!! throws if the fragment is not attached.
        AdmobProviders.prepareInitialized(context!!, Unit.Splash)
    }

    // Any running native loop is stopped before preloading again.
    nativeController?.stop()

    AdsHelper.loadCreateAds {
        prepareNormal()
    }
}

fun MainConnectFragment2.resume() {
    prepareNormal()
    displayBottom(true)
    itemNativeController?.start()
}

fun MainConnectFragment2.pause() {
    nativeController?.stop()
    itemNativeController?.stop()
}

fun MainConnectFragment2.destroy() {
    pause()
    // Cancelling both the poll and the pending load keeps either from reaching activity!! after
    // the fragment is gone.
    interstitialSubscription?.unsubscribe()
    loadSubscription?.unsubscribe()

    nativeController = null
}

fun MainConnectFragment2.displaySplash() {
    // adsSplashDisplayed is recorded after the display attempt, whether displayInitialized
    // succeeded or not.
    if (splashEnable() && UserControl.getInstance().adsSplashDisplayEnabled()) {
        AdmobProviders.displayInitialized(activity!!, Unit.Splash)

        UserControl.getInstance().adsSplashDisplayed()
    }
}

private fun MainConnectFragment2.displayBottom(resume: Boolean) {
    val controller = nativeController()

    if (resume) {
        controller?.resume()
    } else {
        controller?.start()
    }
}

private fun MainConnectFragment2.displayInitialized() {
    interstitialSubscription?.unsubscribe()
    if (adsConnectDisplayEnable()) {
        Logs._d("displayConnectedAd delay ${SystemConfigManager.instance.adsConnectedDelay()}")
        // This is the same poll as displayCheckIn: with a delay of 3, display is tried at ticks 0,
        // 1 and 2 and stops at the first success.
        interstitialSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(SystemConfigManager.instance.adsConnectedDelay())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    Logs._d("displayConnectedAd $it")

                    if (AdmobProviders.displayInitialized(activity!!, Unit.Connect)) {
                        Logs._d(TAG, "prepareConnected--- connected > 1 and displayed")
                        interstitialSubscription?.unsubscribe()
                    }
                }, { it.printStackTrace() })
    }
}

private fun bannerEnable() = SystemConfigManager.instance.adsEnable(Ads.BannerConnect)

/**
 * Always true, so prepareNormal preloads the connect interstitial whenever adsLoadEnable holds.
 */
private fun connectInitializedEnable() = true

private fun nativeEnable() = SystemConfigManager.instance.adsEnable(Ads.NativeConnect)

/**
 * VIP users and a remote ads switch that is off skip every preload; the native preload also needs
 * the NativeConnect system setting.
 */
private fun MainConnectFragment2.prepareNormal() {
    if (adsLoadEnable()) {
        if (connectInitializedEnable()) {
            AdmobProviders.prepareInitialized(context!!, Unit.Connect)
        }

        if (nativeEnable()) {
            AdmobProviders.prepareNative(context!!, Unit.Connect)
        }
    }
}

fun MainConnectFragment2.prepareConnected() {
    Logs._d(TAG, "prepareConnected--- start")

    // Fast path: when the interstitial is already loaded and display succeeds, the method returns
    // before any reload.
    if (adsConnectDisplayEnable()) {
        if (AdmobProviders.initializedReady(Unit.Connect)) {
            if (AdmobProviders.displayInitialized(activity!!, Unit.Connect)) {
                Logs._d(TAG, "prepareConnected--- ready and displayed")
                return
            }
        }
    }

    if (ConnectManagerProxy.connectedCount() > 1) {
        // With more than one connection, the bottom native ad restarts with start rather than
        // resume.
        AdsHelper.loadConnectedAds {
            prepareNormal()
            displayBottom(false)
        }

        Logs._d(TAG, "prepareConnected--- connected > 1 and try to display")

        displayInitialized()
    } else {
        AdsHelper.loadConnectedAds({
            val count = SystemConfigManager.instance.adsConnectedRetryCount()
            if (nativeEnable()) {
                // With native ads on, prepareNormal goes to the controller's display instead of
                // being called here.
                nativeController()?.display { prepareNormal() }
                nativeController()?.start()
            } else {
                prepareNormal()
            }

            if (adsConnectEnable()) {
                Logs._d(TAG, "prepareConnected--- connected == 1 and try to display")

                // Only show the interstitial if it loaded within the configured delay
                val start = System.currentTimeMillis()
                // loadInitialized may return null, in which case nothing loads and
                // loadSubscription becomes null; otherwise retry resubscribes up to count times on
                // error.
                loadSubscription = AdmobProviders.loadInitialized(context!!, Unit.Connect)
                        ?.retry(count.toLong())
                        ?.subscribe({
                            // Elapsed time uses integer seconds, so with a delay of 5 a load
                            // taking 5.9 s counts as 5 and shows, while 6.0 s does not; the
                            // display gate is checked again at this moment.
                            if ((System.currentTimeMillis() - start) / 1000 <= SystemConfigManager.instance.adsConnectedDelay() && adsConnectDisplayEnable()) {
                                AdmobProviders.displayInitialized(activity!!, Unit.Connect)
                                Logs._d(TAG, "prepareConnected--- connected == 1 and displayed")
                            }
                        }, { it.printStackTrace() })
            }
        }, true)
    }
}

fun MainConnectFragment2.nativeController(): NativeAds.Controller? {
    if (nativeController == null) {
        // view!! and activity!! throw before the fragment's view exists; once built, the
        // controller is reused until destroy clears it.
        nativeController = AdmobProviders.loopNative(activity!!, Unit.Connect, view!!.findViewById<View>(R.id.layoutAds) as UnifiedNativeAdView)
    }

    return nativeController
}
