/*
 * Shared base for the ad types: subclasses supply type, id and load, and this class adds prepare,
 * click reporting and request building. prepare subscribes to load once and turns any emitted
 * error into an empty completion, so warming an ad reports nothing to the caller. Clicks are
 * posted on the RxBus "ads_click" channel as an Event that carries the ad's type and unit. The tag
 * helpers build labels from the context's class name.
 */
package com.ralvovio.demo.utils.adv.impl

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.AppKeeper
import com.ralvovio.demo.utils.adv.IAds
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import rx.Observable

abstract class BaseAds<T>(override val unit: Unit) : IAds<T> {
    private fun getTag(context: Context): String {
        return when (type) {
            Type.Banner -> getBannerTag(context)
            Type.Incentive -> getRewardTag(context)
            Type.Native -> getNativeTag(context)
            Type.Initialized -> getInterstitialTag(context)
            Type.Splash -> getSplashTag(context)
        }
    }

    protected fun getBannerTag(adView: AdView): String {
        return getBannerTag(adView.context)
    }

    /**
     * Produces labels such as "banner-MainActivity" from the context's simple class name; the
     * nullable variants use "null" when no context is given.
     */
    protected fun getBannerTag(context: Context): String {
        return "banner-" + context.javaClass.simpleName
    }

    protected fun getInterstitialTag(context: Context?): String {
        return "its-" + (if (context != null) context.javaClass.simpleName else "null")
    }

    protected fun getNativeTag(context: Context?): String {
        return "native-" + (if (context != null) context.javaClass.simpleName else "null")
    }

    protected fun getRewardTag(context: Context?): String {
        return "reward-" + (if (context != null) context.javaClass.simpleName else "null")
    }

    protected fun getSplashTag(context: Context?): String {
        return "splash-" + (if (context != null) context.javaClass.simpleName else "null")
    }

    /**
     * The context argument is not used; subscribers to "ads_click" receive an Event with this ad's
     * type and unit.
     */
    protected fun onClicked(context: Context) {
        RxBus.get().post("ads_click", Event(type, unit))
    }

    protected fun createAdRequest(): AdRequest {
        val builder = AdRequest.Builder()
        // Test devices are registered only in debug builds; other builds send a plain request.
        if (AppKeeper.getInstance().debug()) {
            builder
                    .addTestDevice("68BA303C27DABA5D401DD2431B0ED353")
                    .addTestDevice("EE45BD824B0AC7AE11198836A82A3E2E")
                    .addTestDevice("2A2B7063E94DAFDAE6D5945E4125C00C")
                    .addTestDevice("B40340B45A85D4ECA1D706003829FA99")
                    .addTestDevice("4D9EDAEEF4E7D5F1FC780E9B1C4693D9")
                    .addTestDevice("AD4D92DCAE3685A0873726CEC4D39767")
                    .addTestDevice("E78935C46E27586C5C75767176A4CB08")
                    .addTestDevice("737454FFD2F495AFF0876F82B0B0DB20")
                    .addTestDevice("BBFC1E5EA37B9872E71073AC4D562669")
                    .addTestDevice("8BA3A6956825BC47F5A4A79E1A4E89E6")
        }
        return builder.build()
    }

    override fun prepare(context: Context) {
        // Starts one load and discards its result; an error becomes an empty completion instead of
        // reaching the subscriber.
        load(context).onErrorResumeNext(Observable.empty()).subscribe()
    }

    /**
     * Defaults to one prepared ad; BannerAds overrides this for the Connect unit.
     */
    override val prepareCount: Int
        get() = 1

    /**
     * As a data class, two events with the same type and unit compare equal.
     */
    data class Event(val type: Type, val unit: Unit)

    companion object {
        val TAG = "AdmobProviders"
        /**
         * Resolves a string resource through the application instance held by AppKeeper.
         */
        fun localId(resId: Int): String {
            return AppKeeper.getInstance().getString(resId)
        }
    }
}
