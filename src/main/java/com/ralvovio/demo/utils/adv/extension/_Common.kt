/*
 * Shows the check-in interstitial by trying once per second, starting at once, for up to the
 * configured delay in seconds. It stops at the first display that succeeds. One file-level
 * subscription holds the poll, so each new call cancels the poll before it.
 */
package com.ralvovio.demo.utils.adv.extension

import android.app.Activity

import com.ralvovio.common.utils.Logs
import com.ralvovio.demo.utils.adv.AdmobProviders
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.presentation.utils.SystemConfigManager

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

private val TAG = "ads-common"

private var interstitialSubscription: Subscription? = null

fun displayCheckIn(activity: Activity) {
    interstitialSubscription?.unsubscribe()
    if (adsCheckinEnable()) {
        Logs._d("displayCheckInAd delay ${SystemConfigManager.instance.adsConnectedDelay()}")
        // With a delay of 5, take keeps ticks 0 to 4, so display is tried at about 0, 1, 2, 3 and
        // 4 seconds; if every try fails, the poll ends with nothing shown.
        interstitialSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(SystemConfigManager.instance.adsConnectedDelay())
                .observeOn(AndroidSchedulers.mainThread()).subscribe({
                    Logs._d("displayCheckInAd $it")

                    // Check-in uses the Connect unit, the same interstitial the connect screen
                    // shows.
                    if (AdmobProviders.displayInitialized(activity, Unit.Connect)) {
                        Logs._d(TAG, "prepareCheckIn--- > 1 and displayed")
                        // Ending the poll after a successful display stops later ticks from
                        // showing the ad again.
                        interstitialSubscription?.unsubscribe()
                    }
                }, { it.printStackTrace() })
    }
}
