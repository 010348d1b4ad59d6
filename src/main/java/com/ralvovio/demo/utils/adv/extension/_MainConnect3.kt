/*
 * Drives ad preloading and display for MainConnectFragment3 through extension functions tied to
 * its lifecycle and connection events. The native controller and both subscriptions are file-level
 * state, so every fragment instance shares them. prepare and resume preload through prepareNormal,
 * pause stops native rotation, and destroy cancels both subscriptions and drops the controller.
 * prepareConnected either shows an interstitial that is already loaded, polls for one on a timer
 * after repeat connections, or loads one and then shows it on the first connection.
 */
package com.ralvovio.demo.utils.adv.extension

import android.view.View
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.common.utils.Logs
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.demo.ui.MainConnectFragment3
import com.ralvovio.demo.utils.adv.AdmobProviders
import com.ralvovio.demo.utils.adv.AdsHelper
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.demo.utils.adv.impl.NativeAds
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.R
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

private const val TAG = "ads-conn"

/**
 * Created lazily by nativeController() and reset to null only in destroy(), so the next call
 * builds a fresh one.
 */
private var nativeController: NativeAds.Controller? = null

private var interstitialSubscription: Subscription? = null
/**
 * Holds the first-connection interstitial load and is cancelled only in destroy().
 */
private var loadSubscription: Subscription? = null

fun MainConnectFragment3.prepare() {
    // Stops any running native rotation; preloading waits until the create-ads load calls back.
    nativeController?.stop()
    //启动广告
    AdsHelper.loadCreateAds {
        prepareNormal()
    }
}

fun MainConnectFragment3.resume() {
    prepareNormal()
    displayBottom(true)
}

fun MainConnectFragment3.pause() {
    nativeController?.stop()
}

fun MainConnectFragment3.destroy() {
    pause()
    interstitialSubscription?.unsubscribe()
    loadSubscription?.unsubscribe()
    // Dropping the controller makes the next nativeController() call build one from the layoutAds
    // view current at that time.
    nativeController = null
}

fun MainConnectFragment3.displaySplash() {
    //开启SPLASH广告 并且 展示标记
    if (splashEnable() && UserControl.getInstance().adsSplashDisplayEnabled()) {
        AdmobProviders.displayInitialized(activity!!, Unit.Splash)
        UserControl.getInstance().adsSplashDisplayed()
    }
}

/**
 * true resumes the existing native rotation and false starts it; nothing happens if no controller
 * is returned.
 */
private fun MainConnectFragment3.displayBottom(resume: Boolean) {
    if (!adsConnectEnable()) return
    val controller = nativeController()
    if (resume) {
        controller?.resume()
    } else {
        controller?.start()
    }
}

private fun MainConnectFragment3.displayInitialized() {
    if (!adsConnectEnable()) return
    interstitialSubscription?.unsubscribe()
    if (adsConnectDisplayEnable()) {
        Logs._d("displayConnectedAd delay ${SystemConfigManager.instance.adsConnectedDelay()}")
        // Tries once per second, starting at once, for at most adsConnectedDelay attempts: a delay
        // of 3 tries at 0, 1 and 2 seconds, and the ticker stops early at the first successful
        // display.
        interstitialSubscription =
            Observable.interval(0L, 1L, TimeUnit.SECONDS)
                .take(SystemConfigManager.instance.adsConnectedDelay())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logs._d("displayConnectedAd $it")
                    if (AdmobProviders.displayInitialized(activity!!, Unit.Connect)) {
                        Logs._d(TAG, "prepareConnected--- connected > 1 and displayed")
                        interstitialSubscription?.unsubscribe()
                    }
                }, {
                    it.printStackTrace()
                })
    }
}

private fun bannerEnable(): Boolean =
    SystemConfigManager.instance.adsEnable(SystemConfigManager.Companion.Ads.BannerConnect)

private fun nativeEnable(): Boolean =
    adsConnectEnable()

//普通预加载
private fun MainConnectFragment3.prepareNormal() {
    if (!adsConnectEnable()) return
    // connectInitializedEnable returns true, so the interstitial is preloaded whenever connect ads
    // are enabled.
    if (connectInitializedEnable()) {
        AdmobProviders.prepareInitialized(context!!, Unit.Connect)
    }
    if (nativeEnable()) {
        AdmobProviders.prepareNative(context!!, Unit.Connect)
    }
}

fun MainConnectFragment3.prepareConnected() {
    if (!adsConnectEnable()) return
    Logs._d(TAG, "prepareConnected--- start")
    // If an interstitial is already loaded and displaying it succeeds, nothing else runs.
    if (adsConnectDisplayEnable() && AdmobProviders.initializedReady(Unit.Connect)) {
        if (AdmobProviders.displayInitialized(activity!!, Unit.Connect)) {
            Logs._d(TAG, "prepareConnected--- ready and displayed")
            return
        }
    }
    //已经连接1次以上 尝试直接展示广告
    if (ConnectManagerProxy.connectedCount() > 1) {
        AdsHelper.loadConnectedAds {
            prepareNormal()
            displayBottom(false)
        }
        Logs._d(TAG, "prepareConnected--- connected > 1 and try to display")
        displayInitialized()
        return
    }
    //第一次连接
    AdsHelper.loadConnectedAds({
        val retry = SystemConfigManager.instance.adsConnectedRetryCount()
        if (nativeEnable()) {
            nativeController()?.display { prepareNormal() }
            nativeController()?.start()
        } else {
            prepareNormal()
        }
        if (adsConnectEnable()) {
            Logs._d(TAG, "prepareConnected--- connected == 1 and try to display")
            val time = System.currentTimeMillis()
            // On error the load is resubscribed up to retry times; elapsed time is counted in
            // whole seconds, so a load taking 4.9 s counts as 4 and is shown only if
            // adsConnectedDelay is at least 4.
            loadSubscription = AdmobProviders.loadInitialized(context!!, Unit.Connect)
                ?.retry(retry.toLong())
                ?.subscribe({
                    val delay = (System.currentTimeMillis() - time) / 1000
                    if (delay <= SystemConfigManager.instance.adsConnectedDelay() && adsConnectDisplayEnable()) {
                        AdmobProviders.displayInitialized(activity!!, Unit.Connect)
                        Logs._d(TAG, "prepareConnected--- connected == 1 and displayed")
                    }
                }, {
                    it.printStackTrace()
                })
        }
    }, true)
}


/**
 * Throws if the fragment has no activity or view, since both are force-unwrapped when the
 * controller is first created.
 */
fun MainConnectFragment3.nativeController(): NativeAds.Controller? {
    if (nativeController == null) {
        nativeController = AdmobProviders.loopNative(
            activity!!, Unit.Connect, view!!.findViewById<View>(R.id.layoutAds) as UnifiedNativeAdView
        )
    }
    return nativeController
}

private fun connectInitializedEnable(): Boolean {
    return true
}
