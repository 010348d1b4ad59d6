/*
 * Keeps a queue of preloaded interstitial ads for one unit. load emits the head ad at once when
 * the queue already holds prepareCount ads; otherwise it loads a new ad and appends it on success.
 * display takes the head off the queue and shows it in immersive mode. When that ad closes,
 * display re-prepares for a live ParentActivity and notifies an optional listener. reward turns
 * the close into an Observable of the configured interstitial reward. Both the id and prepareCount
 * pick config keys by unit: Connect and Splash have their own, and every other unit gets a
 * default.
 */
package com.ralvovio.demo.utils.adv.impl

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.ralvovio.common.utils.Logs._d
import com.ralvovio.demo.ui.ParentActivity
import com.ralvovio.demo.utils.adv.AdsInterstitialListener
import com.ralvovio.demo.utils.adv.IAdsRewardable
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.presentation.utils.SystemConfigManager
import rx.Observable

class InitializedAds(unit: Unit) : BaseAds<InterstitialAd>(unit), IAdsRewardable {

    companion object {
        fun id(unit: Unit): String {

            // Connect and Splash read their own config keys with defaultId as the fallback, while
            // every other unit gets defaultId directly.
            return when (unit) {

                Unit.Connect -> SystemConfigManager.instance.adsId(
                    SystemConfigManager.Companion.Ads.InitializedConnect, defaultId()
                )

                Unit.Splash -> SystemConfigManager.instance.adsId(
                    SystemConfigManager.Companion.Ads.InitializedSplash, defaultId()
                )

                else -> defaultId()

            }

        }

        private fun defaultId(): String {

            return "ca-app-pub-8109262308888888/7148110164"

        }
    }

    /**
     * A queue of loaded ads: load appends at the end and display removes index 0, and ready is
     * true while it is non-empty.
     */
    private val ads: ArrayList<InterstitialAd> = ArrayList()

    override val type: Type get() {
        return Type.Initialized
    }

    override fun load(context: Context, vararg extra: Any): Observable<InterstitialAd> {
        // For example, with prepareCount 2 and two ads queued, load emits ads[0] without a
        // request; with one queued it requests another, bringing the queue to two.
        if (ads.size >= prepareCount) {
            return Observable.just(ads[0])
        }
        return Observable.create { subscriber ->
            val ad = InterstitialAd(context)
            ad.adUnitId = id
            val adListener = object : AdListener() {
                private val tag = getInterstitialTag(context)
                override fun onAdLoaded() {
                    // An ad joins the queue only after it has loaded, so pending requests never
                    // make ready true.
                    ads.add(ad)
                    subscriber.onNext(ad)
                    subscriber.onCompleted()
                    _d(TAG, "loadInterstitialAd success")
                }

                override fun onAdFailedToLoad(error: Int) {
                    subscriber.onError(NullPointerException())
                    _d(TAG, "loadInterstitialAd error $error")
                }
            }
            ad.adListener = adListener
            ad.loadAd(createAdRequest())
            _d(TAG, "loadInterstitialAd start")
        }
    }

    override fun display(activity: Activity, vararg extra: Any): Boolean {
        if (!ready()) return false
        // The ad is removed before it is shown, so a later display takes the next one instead of
        // repeating this one.
        val ad = ads.removeAt(0)
        ad.adListener = object : AdListener() {
            override fun onAdClosed() {
                // A reload happens only for a ParentActivity that is neither destroyed nor
                // finishing; other activity types never trigger prepare here.
                if (activity is ParentActivity) {
                    if (activity.isDestroyed || activity.isFinishing) {

                    } else {
                        _d(TAG, "loadInterstitialAd closed & reload")
                        prepare(activity)
                    }
                }
                // Extras are optional: with none, the close ends here; otherwise extra[0] must be
                // an AdsInterstitialListener.
                extra.let {
                    if (it.isEmpty()) return
                    val listener = it[0] as AdsInterstitialListener
                    listener.onClosed()
                }
            }

            override fun onAdClicked() {
                super.onAdClicked()
                onClicked(activity)
            }
        }
        ad.setImmersiveMode(true)
        ad.show()
        return true
    }

    override fun ready(): Boolean {
        return ads.size > 0
    }

    /**
     * Emits the configured interstitial reward whenever the ad closes, with no check on how the
     * user interacted; if display returns false, nothing is emitted.
     */
    override fun reward(activity: Activity): Observable<Int> {
        return Observable.create { subscriber ->
            display(activity, object : AdsInterstitialListener {
                override fun onClosed() {
                    subscriber.onNext(SystemConfigManager.instance.adsInterstitialAdReward())
                    subscriber.onCompleted()
                }
            })
        }
    }

    override val id: String get() {
        return Companion.id(unit)
    }

    /**
     * Connect and Splash use their own configured counts, and every other unit falls back to the
     * BaseAds value.
     */
    override val prepareCount: Int get() {
        return when (unit) {
            Unit.Connect -> {
                SystemConfigManager.instance.adsPrepareCount(
                    SystemConfigManager.Companion.
                    Ads.InitializedConnect)
            }
            Unit.Splash -> {
                SystemConfigManager.instance.adsPrepareCount(
                    SystemConfigManager.Companion.
                    Ads.InitializedSplash)
            }
            else -> {
                super.prepareCount
            }
        }
    }
}
