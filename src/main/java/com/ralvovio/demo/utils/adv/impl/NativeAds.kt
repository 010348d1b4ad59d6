/*
 * Loads Google native ads for one Unit, keeps them in two lists and binds them into a
 * UnifiedNativeAdView, optionally cycling them on a timer. load() answers from the cache or an
 * AdLoader request, and every loaded ad is added to both mNativeNewestAds and mNativeBackupAds.
 * display() removes the oldest cached ad and renderNativeAd binds it, destroys ads shown earlier
 * and calls prepare. A DefaultController made by loop() repeats the load and display, then counts
 * down 30 seconds, or restarts early when a video ad ends.
 */
package com.ralvovio.demo.utils.adv.impl

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import com.ralvovio.demo.utils.adv.AdsNativeListener
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.ui.R
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0

class NativeAds(override val unit: Unit) : BaseAds<UnifiedNativeAd>(unit) {

    companion object {
        /**
         * Connect and Lines read their unit id from SystemConfigManager, with defaultId() as the
         * fallback; every other unit, ConnectTest included, uses defaultId() directly.
         */
        fun id(unit: Unit): String {
            return when (unit) {
                Unit.Connect -> SystemConfigManager.instance.adsId(SystemConfigManager.Companion.Ads.NativeConnect, defaultId())
                Unit.Lines -> SystemConfigManager.instance.adsId(SystemConfigManager.Companion.Ads.NativeLines, defaultId())
                else -> defaultId()
            }
        }

        private fun defaultId(): String = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    }

    override val type: Type
        get() = Type.Native

    override val id: String get() = id(unit)

    /**
     * ConnectTest has its own configured prepare count even though id() gives it the default unit
     * id; units not listed here use the base class count.
     */
    override val prepareCount: Int get() {
        return when (unit) {
            Unit.Connect -> SystemConfigManager.instance.adsPrepareCount(SystemConfigManager.Companion.Ads.NativeConnect)
            Unit.ConnectTest -> SystemConfigManager.instance.adsPrepareCount(SystemConfigManager.Companion.Ads.NativeConnectTest)
            Unit.Lines -> SystemConfigManager.instance.adsPrepareCount(SystemConfigManager.Companion.Ads.NativeLines)
            else -> super.prepareCount
        }
    }

    /**
     * Emits one ad and completes. A cached ad is emitted without being removed, because display()
     * removes it. With one cached ad a new request still runs and its result is only cached; with
     * two or more, nothing is requested.
     */
    override fun load(context: Context, vararg extra: Any): Observable<UnifiedNativeAd> {
        return Observable.create(Observable.OnSubscribe<UnifiedNativeAd> { subscriber ->
            var callback = false

            // A cached ad is emitted right away; loading continues until two ads are cached
            if (!FieldUtils.isEmpty(mNativeNewestAds)) {
                subscriber.onNext(mNativeNewestAds[0])
                subscriber.onCompleted()
                callback = true
                if (mNativeNewestAds.size >= 2) {
                    return@OnSubscribe
                }
            }

            Logs._d(TAG, "loadNativeAd start $unit")

            getNativeTag(context)

            // Fixed before the request starts, so it records only whether the cache already
            // answered the subscriber.
            val hasCallback = callback

            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()

            val adLoader = AdLoader.Builder(context, id)
                    .forUnifiedNativeAd { unifiedNativeAd ->
                        Logs._d(TAG, "loadNativeAd Success $unit $id")

                        // Each loaded ad goes to both lists; mNativeNewestAds is consumed by
                        // display(), mNativeBackupAds keeps it until a later ad is rendered.
                        mNativeBackupAds.add(unifiedNativeAd)
                        mNativeNewestAds.add(unifiedNativeAd)

                        if (!hasCallback) {
                            subscriber.onNext(unifiedNativeAd)
                            subscriber.onCompleted()
                            callback = true
                        }
                    }
                    .withAdListener(object : AdListener() {

                        // The failure reaches the subscriber as a NullPointerException three
                        // seconds later, on RxJava's timer scheduler. A retry() upstream therefore
                        // resubscribes no sooner than three seconds after each failure. The error
                        // code is only logged.
                        override fun onAdFailedToLoad(errorCode: Int) {
                            Observable.timer(3, TimeUnit.SECONDS).subscribe({
                                subscriber.onError(NullPointerException())
                            })

                            Logs._d(TAG, "loadNativeAd error " + unit + " "
                                    + errorCode)
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()

                            onClicked(context)
                        }
                    })
                    .withNativeAdOptions(NativeAdOptions.Builder().setVideoOptions(videoOptions).build())
                    .build()

            adLoader.loadAd(createAdRequest())
        })
    }

    /**
     * extra[0] must be a UnifiedNativeAdView and extra[1], if present, an AdsNativeListener. With
     * an empty cache it returns false and leaves the view untouched.
     */
    override fun display(activity: Activity, vararg extra: Any): Boolean {
        val ad = getNativeAd()
        if (ad != null) {
            val adView = extra[0] as UnifiedNativeAdView
            Logs._d(TAG, "loadNativeAd display $unit")
            adView.visibility = View.VISIBLE
            val listener = if (extra.size > 1) extra[1] as AdsNativeListener else null

            renderNativeAd(activity, adView, ad, listener)

            return true
        }

        return false
    }

    /**
     * The previous controller is destroyed so its timer and pending load cannot keep driving the
     * view. The new controller stays idle until the caller calls start().
     */
    fun loop(activity: Activity, adView: UnifiedNativeAdView): Controller {
        controller?.destroy()
        controller = DefaultController(activity, adView)

        return controller as Controller
    }

    /**
     * mNativeNewestAds holds ads waiting to be shown, oldest first. mNativeBackupAds holds those
     * same ads plus the one rendered last, so each can be destroyed later.
     */
    private val mNativeNewestAds = ArrayList<UnifiedNativeAd>()
    private val mNativeBackupAds = ArrayList<UnifiedNativeAd>()

    private var controller: DefaultController? = null

    /**
     * Removes the ad it returns, so an ad from mNativeNewestAds is shown once at most.
     */
    private fun getNativeAd(): UnifiedNativeAd? {
        return if (FieldUtils.isEmpty(mNativeNewestAds)) null else mNativeNewestAds.removeAt(0)
    }

    private fun renderNativeAd(context: Activity, adView: UnifiedNativeAdView, unifiedNativeAd: UnifiedNativeAd,
                               listener: AdsNativeListener?) {

        // Headline, call to action and icon are cast without a null check, so the layout must
        // contain those ids. Body, price, store, rating and advertiser may be absent.
        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = unifiedNativeAd.headline

        // A missing call to action or price or store is made INVISIBLE and keeps its space, while
        // a missing icon, body, rating or advertiser is made GONE.
        if (null == unifiedNativeAd.callToAction) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = unifiedNativeAd.callToAction
        }

        if (null == unifiedNativeAd.icon) {
            adView.iconView.visibility = View.GONE
        } else {
            adView.iconView.visibility = View.VISIBLE
            (adView.iconView as ImageView).setImageDrawable(unifiedNativeAd.icon.drawable)
        }

        if (null != adView.bodyView) {
            if (null == unifiedNativeAd.body) {
                adView.bodyView.visibility = View.GONE
            } else {
                adView.bodyView.visibility = View.VISIBLE
                (adView.bodyView as TextView).text = unifiedNativeAd.body
            }
        }

        if (null != adView.priceView) {
            if (null == unifiedNativeAd.price) {
                adView.priceView.visibility = View.INVISIBLE
            } else {
                adView.priceView.visibility = View.VISIBLE
                (adView.priceView as TextView).text = unifiedNativeAd.price
            }
        }

        if (null != adView.storeView) {
            if (null == unifiedNativeAd.store) {
                adView.storeView.visibility = View.INVISIBLE
            } else {
                adView.storeView.visibility = View.VISIBLE
                (adView.storeView as TextView).text = unifiedNativeAd.store
            }
        }

        if (null != adView.starRatingView) {
            if (null == unifiedNativeAd.starRating) {
                adView.starRatingView.visibility = View.GONE
            } else {
                (adView.starRatingView as RatingBar).rating = unifiedNativeAd.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }
        }

        if (null != adView.advertiserView) {
            if (null == unifiedNativeAd.advertiser) {
                adView.advertiserView.visibility = View.GONE
            } else {
                (adView.advertiserView as TextView).text = unifiedNativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }
        }

        // The ad is attached only after all asset views are registered and filled.
        adView.nativeAd = unifiedNativeAd

        val vc = unifiedNativeAd.videoController
        // Video end callbacks are set only for video ads, and they let the controller start the
        // next ad as soon as playback finishes.
        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    listener?.onVideoFinished()
                }
            }
        }

        // Ads rendered before this one are destroyed; cached ones not shown yet stay.
        mNativeBackupAds.filter { it !== unifiedNativeAd && it !in mNativeNewestAds }.forEach { it.destroy() }
        // Example: backup [A, B, C], newest [C], rendering B. A is destroyed, retainAll leaves
        // [C], and adding B gives [C, B].
        mNativeBackupAds.retainAll(mNativeNewestAds)
        mNativeBackupAds.add(unifiedNativeAd)

        prepare(context)
    }

    /**
     * Set the action with display() before start(), because start() runs the action after each ad
     * it shows.
     */
    interface Controller {

        fun display(action: Action0)

        fun start()

        fun resume()

        fun stop()
    }

    /**
     * Every callback here runs on the main thread, through observeOn or CountDownTimer, so its
     * fields are not synchronized.
     */
    inner class DefaultController(val activity: Activity, val adView: UnifiedNativeAdView) : Controller {

        private var timer: CountDownTimer? = null
        private var subscription: Subscription? = null

        /**
         * Both values are in seconds.
         */
        val COUNT_DOWN_TIME_MAX = 30
        val COUNT_DOWN_TIME_RESTART = 1

        /**
         * Seconds left in the current countdown, updated on each tick so that resume() continues
         * from it. After a failed load it is 1, so the next resume restarts within about a second.
         */
        var lastTime = COUNT_DOWN_TIME_MAX
        var stopped = true

        var lastDisplayTime: Long = 0
        var action: Action0? = null

        override fun display(action: Action0) {
            this.action = action
        }

        /**
         * Each success shows the ad, runs the action and starts a full countdown whose end calls
         * start() again. A failure after the configured retries only marks the controller stopped
         * and waits for resume().
         */
        override fun start() {
            Logs._d(TAG, "nativeAuth start $unit ")

            cancelTimer()
            stopped = false

            subscription = load(activity)
                    .retry(SystemConfigManager.instance.adsConnectedRetryCount().toLong())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Logs._d(TAG, "nativeAuth success $unit ")
                        lastDisplayTime = System.currentTimeMillis()

                        prepare(activity)

                        // This display finds an ad, because load() put the emitted ad into
                        // mNativeNewestAds before emitting it or left the cached one in place.
                        display(activity, adView, object : AdsNativeListener {
                            override fun onVideoFinished() {
                                // When a video finishes, the next cycle begins at once. start()
                                // cancels the running countdown first.
                                lastTime = COUNT_DOWN_TIME_MAX
                                start()
                            }
                        })

                        action?.call()

                        lastTime = COUNT_DOWN_TIME_MAX
                        startTimer()
                    }, {
                        Logs._d(TAG, "nativeAuth error $unit ")
                        it.printStackTrace()

                        stopped = true
                        lastTime = COUNT_DOWN_TIME_RESTART
                    })
        }

        /**
         * Acts only when stopped. It restarts the countdown from lastTime but leaves stopped true
         * until the countdown's end calls start(). For example, stopping with 12 seconds left
         * makes resume() wait 12 seconds before loading.
         */
        override fun resume() {
            Logs._d(TAG, "nativeAuth resume $unit stopped-$stopped")

            if (!stopped) return

            cancelTimer()
            startTimer()
        }

        override fun stop() {
            stopped = true
            cancelTimer()

            Logs._d(TAG, "nativeAuth stop $unit : $lastTime")
        }

        internal fun startTimer() {
            Logs._d(TAG, "nativeAuth timer $unit $lastTime")

            // With lastTime 30 this is 30000 ms with one-second ticks. Each tick stores the
            // remaining whole seconds, so a stop at 12.4 seconds left saves 12.
            timer = object : CountDownTimer(lastTime.toLong() * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    lastTime = (millisUntilFinished / 1000).toInt()
                }

                // A finished countdown resets to the full 30 seconds and loads the next ad.
                override fun onFinish() {
                    Logs._d(TAG, "nativeAuth restart $unit ")

                    lastTime = COUNT_DOWN_TIME_MAX
                    this@DefaultController.start()
                }
            }.start()
        }

        private fun cancelTimer() {
            timer?.cancel()
        }

        /**
         * Dropping the action and the pending load keeps a later success from calling back into a
         * discarded screen.
         */
        fun destroy() {
            stop()
            subscription?.unsubscribe()
            action = null
        }
    }
}
