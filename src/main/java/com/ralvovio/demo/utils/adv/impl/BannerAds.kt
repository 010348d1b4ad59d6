/*
 * Loads AdMob banner views as RxJava Observables and keeps each view's load state on the view
 * itself. newInstance builds a hidden AdView with the unit's ad id and an adaptive size. load then
 * either re-emits a view that has already loaded or calls loadAd, and makes the view visible on
 * success. The view's plain tag marks a successful load, and a keyed tag counts successes, which
 * decides when a loaded banner is refreshed.
 */
package com.ralvovio.demo.utils.adv.impl

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ralvovio.common.utils.Logs
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.presentation.utils.SystemConfigManager.Companion.Ads
import com.ralvovio.ui.R
import rx.Observable
import rx.Subscriber

class BannerAds(unit: Unit) : BaseAds<AdView>(unit) {
    override val type: Type
        get() = Type.Banner
    override val id: String
        get() = Companion.id(unit)
    /**
     * Only the Connect unit reads its prepare count from the system config; every other unit uses
     * the base value of 1.
     */
    override val prepareCount: Int
        get() = when (unit) {
            Unit.Connect -> SystemConfigManager.instance.adsPrepareCount(Ads.BannerConnect)
            else -> super.prepareCount
        }

    /**
     * extra[0] must be an AdView, usually one made by newInstance; a missing or differently typed
     * argument throws. The Observable emits that same view once and completes, or it errors if the
     * load fails.
     */
    override fun load(context: Context, vararg extra: Any): Observable<AdView> {
        return Observable.create { subscriber: Subscriber<in AdView> ->
            Logs._d(TAG, "loadBannerAds start ")
            val adView = extra[0] as AdView
            val alreadyLoad = TAG_AD_SUCCESS == adView.tag
            var reload = false
            if (alreadyLoad) {
                val count = getBannerSuccessCount(adView)
                // A loaded view reloads only when the refresh setting is positive and the success
                // count is a multiple of it. With a setting of 3, counts 3 and 6 reload, while a
                // count of 4 re-emits the view at once. A setting of 0 or less turns refresh off,
                // and the check also keeps the modulo away from zero.
                reload = (SystemConfigManager.instance.adsBannerRefreshHz() > 0) && (count % SystemConfigManager.instance.adsBannerRefreshHz() == 0)
                Logs._d(TAG, "loadBannerAd already success count:$count reload:$reload")
                if (!reload) {
                    subscriber.onNext(adView)
                    subscriber.onCompleted()
                    return@create
                }
            }
            // The listener is replaced on every real load, so callbacks reach only the subscriber
            // of the latest load.
            adView.adListener = object : AdListener() {
                val _tag: String = getBannerTag(adView)
                override fun onAdLoaded() {
                    adView.tag = TAG_AD_SUCCESS
                    // Increments the counter that getBannerSuccessCount reads; the first success
                    // stores 1.
                    adView.setTag(R.id.text1, 1 + getBannerSuccessCount(adView))
                    // newInstance creates views as GONE, and they become visible only here.
                    adView.setVisibility(View.VISIBLE)
                    subscriber.onNext(adView)
                    subscriber.onCompleted()
                    Logs._d(TAG, "loadBannerAds success ")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // A failed load ends the stream with an error, which prepare in BaseAds
                    // swallows.
                    subscriber.onError(NullPointerException())
                    Logs._d(TAG, "loadBannerAd error $errorCode")
                }

                // A click and an opened ad both post the same click event.
                override fun onAdClicked() {
                    super.onAdClicked()
                    onClicked(adView.context)
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    onClicked(adView.context)
                }
            }
            adView.loadAd(createAdRequest())
        }
    }

    /**
     * Banners are never shown through this method; it always returns false.
     */
    override fun display(activity: Activity, vararg extra: Any): Boolean {
        return false
    }

    fun getBannerSuccessCount(adView: AdView?): Int {
        // Returns 0 for a null view or for a view that has never loaded.
        return if (adView?.getTag(R.id.text1) != null) adView.getTag(R.id.text1) as Int else 0
    }

    companion object {
        private const val TAG_AD_SUCCESS = "success"

        /**
         * Connect and Lines look up their id in the system config, with defaultId as the fallback;
         * other units use defaultId directly.
         */
        fun id(unit: Unit): String {
            return when (unit) {
                Unit.Connect -> SystemConfigManager.instance.adsId(Ads.BannerConnect, defaultId())
                Unit.Lines -> SystemConfigManager.instance.adsId(Ads.BannerLines, defaultId())
                else -> defaultId()
            }
        }

        /**
         * The context must be an Activity, because adaptiveAdSize casts it to one.
         */
        fun newInstance(context: Context, unit: Unit): AdView {
            val adView = AdView(context)
            adView.setAdUnitId(id(unit))
            adView.setAdSize(adaptiveAdSize(context))
            adView.setVisibility(View.GONE)
            return adView
        }

        // Anchored adaptive banner sized to the full screen width in dp
        private fun adaptiveAdSize(context: Context): AdSize {
            @Suppress("DEPRECATION")
            val display = (context as Activity).windowManager
                    .defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidthPixels = outMetrics.widthPixels.toFloat()
            // For example, 1080 px at density 2.75 gives 392.7, which truncates to 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
        }

        private fun defaultId(): String {
            return "ca-app-pub-0000000000000000/0000000000"
        }
    }
}
