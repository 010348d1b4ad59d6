/*
 * Routes every ad operation to an ad object for a given kind and unit, which getAds creates on
 * first use and keeps in adsMap, so later calls reach the same instance and its loaded state.
 * Methods with an optional unit act on that unit when one is given, otherwise on a fixed unit list
 * for the kind, taking the first ready unit in list order. Units must be prepared before ready,
 * display or reward can succeed. The force methods prepare units themselves and then poll every
 * 500 ms, keeping that polling in the shared subscription field. Rewards come back as an
 * Observable<Int> that is empty when no ad is chosen.
 */
package com.ralvovio.demo.utils.adv

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.ralvovio.demo.utils.adv.impl.BannerAds
import com.ralvovio.demo.utils.adv.impl.IncentiveAds
import com.ralvovio.demo.utils.adv.impl.InitializedAds
import com.ralvovio.demo.utils.adv.impl.NativeAds
import com.ralvovio.demo.utils.adv.impl.SplashAds
import com.ralvovio.presentation.utils.SystemConfigManager

import java.util.HashMap
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0

object AdmobProviders {
    /**
     * Outer key is the ad kind, inner key is the id returned by that kind's id(unit); values are
     * the cached ad objects.
     */
    private val adsMap = HashMap<Type, MutableMap<String, IAds<*>>>()

    /**
     * Shared by forceInitialized and forceRewardable, so starting either one cancels polling begun
     * by the other.
     */
    var subscription: Subscription? = null
    /**
     * List order matters: the find calls below pick the first ready unit in this order.
     */
    private val nativeUnits = arrayListOf(Unit.Connect, Unit.ConnectTest, Unit.Lines)
    private val initializedUnits = arrayListOf(Unit.Connect, Unit.Splash)
    private val incentiveUnits = arrayListOf(Unit.Lines)

    fun displayBanner(context: Context, unit: Unit, adView: AdView) =
        getAds<BannerAds>(Type.Banner, unit)?.load(context, adView)

    fun displaySplash(context: Activity, unit: Unit = Unit.Splash, dismissAction: Action0) =
        getAds<SplashAds>(Type.Splash, unit)?.display(context, dismissAction) ?: false

    /**
     * A null unit prepares every unit in nativeUnits; otherwise only the given one.
     */
    fun prepareNative(context: Context, unit: Unit? = null) {
        if (unit == null) {
            nativeUnits.forEach { getAds<NativeAds>(Type.Native, it)?.prepare(context) }
        } else {
            getAds<NativeAds>(Type.Native, unit)?.prepare(context)
        }
    }

    fun loadNative(activity: Activity, unit: Unit) =
        getAds<NativeAds>(Type.Native, unit)?.load(activity)

    fun displayNative(activity: Activity, unit: Unit, adView: UnifiedNativeAdView) =
        getAds<NativeAds>(Type.Native, unit)?.display(activity, adView) ?: false

    fun loopNative(activity: Activity, unit: Unit, adView: UnifiedNativeAdView) =
        getAds<NativeAds>(Type.Native, unit)?.loop(activity, adView)

    fun destroyNative() {
    }

    fun prepareInitialized(context: Context, unit: Unit? = null) {
        if (unit == null) {
            initializedUnits.forEach { getAds<InitializedAds>(Type.Initialized, it)?.prepare(context) }
        } else {
            getAds<InitializedAds>(Type.Initialized, unit)?.prepare(context)
        }
    }

    fun loadInitialized(context: Context, unit: Unit) =
        getAds<InitializedAds>(Type.Initialized, unit)?.load(context)

    /**
     * With no unit this is true if any unit in initializedUnits is ready.
     */
    fun initializedReady(unit: Unit? = null): Boolean {
        return if (unit == null) {
            initializedUnits.any { getAds<InitializedAds>(Type.Initialized, it)?.ready() == true }
        } else {
            getAds<InitializedAds>(Type.Initialized, unit)?.ready() == true
        }
    }

    /**
     * With no unit, if Connect is not ready but Splash is, Splash is displayed; the result is
     * false when neither is ready or display returns false.
     */
    fun displayInitialized(activity: Activity, unit: Unit? = null): Boolean {
        return if (unit == null) {
            initializedUnits.find { getAds<InitializedAds>(Type.Initialized, it)?.ready() == true }?.let {
                getAds<InitializedAds>(Type.Initialized, it)?.display(activity)
            } == true
        } else {
            initializedReady(unit) && getAds<InitializedAds>(Type.Initialized, unit)?.display(activity) == true
        }
    }

    /**
     * Returns an empty Observable when the chosen unit is not ready or has no ad object.
     */
    fun rewardInitialized(activity: Activity, unit: Unit? = null): Observable<Int> {
        return if (unit == null) {
            initializedUnits.find { getAds<InitializedAds>(Type.Initialized, it)?.ready() == true }?.let {
                getAds<InitializedAds>(Type.Initialized, it)?.reward(activity)
            } ?: rewardNone()
        } else {
            if (initializedReady(unit))
                getAds<InitializedAds>(Type.Initialized, unit)?.reward(activity) ?: rewardNone()
            else
                rewardNone()
        }
    }

    /**
     * maxWait counts 500 ms ticks, not milliseconds: maxWait = 10 stops polling after about 5
     * seconds. The units are prepared at call time, but polling starts only when the result is
     * subscribed.
     */
    fun forceInitialized(activity: Activity, unit: Unit? = null, maxWait: Int? = Int.MAX_VALUE): Observable<Int> {
        prepareInitialized(activity, unit)

        // Cancels earlier polling at call time, before this call's Observable is subscribed.
        subscription?.unsubscribe()
        // Set once an ad is ready, so the completion handler below does not complete a subscriber
        // that is receiving a reward.
        var reward = false
        return Observable.create<Int> { subscriber ->
            // Polls every 500 ms; without a limit the ticks are capped at about Int.MAX_VALUE milliseconds
            subscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .take(maxWait ?: Int.MAX_VALUE / 500)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter { initializedReady(unit) }
                    .subscribe({
                        reward = true
                        // Stops polling after the first ready tick, so the reward is requested
                        // only once.
                        subscription?.unsubscribe()
                        // Called without a unit, so the reward comes from the first ready unit in
                        // initializedUnits, not necessarily the polled unit.
                        rewardInitialized(activity).subscribe({
                            subscriber.onNext(it)
                        }, {
                            subscriber.onError(it)
                        })
                    }, {
                        subscriber.onError(it)
                    }, {
                        // Completes only if no ad became ready before polling ended
                        Observable.timer(500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ if (!reward) subscriber.onCompleted() })
                    })
        }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * With no unit, this prepares every unit in incentiveUnits.
     */
    fun prepareIncentive(context: Context, unit: Unit? = null) {
        if (unit == null) {
            incentiveUnits.forEach { getAds<IncentiveAds>(Type.Incentive, it)?.prepare(context) }
        } else {
            getAds<IncentiveAds>(Type.Incentive, unit)?.prepare(context)
        }

    }

    fun loadIncentive(context: Context, unit: Unit? = null) {
    }

    fun incentiveReady(unit: Unit? = null): Boolean {
        return if (unit == null) {
            incentiveUnits.any { getAds<IncentiveAds>(Type.Incentive, it)?.ready() == true }
        } else {
            getAds<IncentiveAds>(Type.Incentive, unit)?.ready() == true
        }
    }

    /**
     * Follows the same unit-selection rules as displayInitialized, using incentiveUnits.
     */
    fun displayIncentive(activity: Activity, unit: Unit? = null): Boolean {
        return if (unit == null) {
            incentiveUnits.find { getAds<IncentiveAds>(Type.Incentive, it)?.ready() == true }?.let {
                getAds<IncentiveAds>(Type.Incentive, it)?.display(activity)
            } == true
        } else {
            incentiveReady(unit) && getAds<IncentiveAds>(Type.Incentive, unit)?.display(activity) == true
        }
    }

    fun rewardIncentive(activity: Activity, unit: Unit? = null): Observable<Int> {
        return if (unit == null) {
            incentiveUnits.find { getAds<IncentiveAds>(Type.Incentive, it)?.ready() == true }?.let {
                getAds<IncentiveAds>(Type.Incentive, it)?.reward(activity)
            } ?: rewardNone()
        } else {
            if (incentiveReady(unit))
                getAds<IncentiveAds>(Type.Incentive, unit)?.reward(activity) ?: rewardNone()
            else
                rewardNone()
        }
    }

    /**
     * True when any incentive or initialized unit is ready; the incentive units are checked first.
     */
    fun rewardableReady() = incentiveReady() || initializedReady()

    /**
     * Emits true at once when something is ready; otherwise it merges the Connect and Splash load
     * streams, each mapped to true.
     */
    fun loadRewardable(context: Context): Observable<Boolean> {
        return if (rewardableReady()) {
            Observable.just(true)
        } else {
            Observable.merge(
                loadInitialized(context, Unit.Connect)?.map { true },
                loadInitialized(context, Unit.Splash)?.map { true },
                loadInitialized(context, Unit.Connect)?.take(1)?.map { true }
            )
        }
    }

    /**
     * The config value sets priority: 1 tries incentive and then initialized, 2 tries initialized
     * and then incentive, and any other value uses incentive only. For example, with value 3 and
     * only an initialized ad ready, the result is rewardNone().
     */
    fun rewardable(activity: Activity) = when (SystemConfigManager.instance.adsRewardable()) {
        1 -> {
            if (incentiveReady()) {
                rewardIncentive(activity)
            } else if (initializedReady()) {
                rewardInitialized(activity)
            } else {
                rewardNone()
            }
        }
        2 -> {
            if (initializedReady()) {
                rewardInitialized(activity)
            } else if (incentiveReady()) {
                rewardIncentive(activity)
            } else {
                rewardNone()
            }
        }
        else -> {
            if (incentiveReady()) {
                rewardIncentive(activity)
            } else {
                rewardNone()
            }
        }
    }

    /**
     * Prepares all units of both kinds and then polls every 500 ms with no tick limit until
     * rewardableReady is true.
     */
    fun forceRewardable(activity: Activity): Observable<Int> {
        prepareInitialized(activity)
        prepareIncentive(activity)

        subscription?.unsubscribe()
        return Observable.create<Int> { subscriber ->
            subscription = Observable.interval(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .filter {
                        // rewardable() can still return rewardNone() here, when the config value
                        // is outside 1 and 2 and only an initialized ad is ready.
                        rewardableReady()
                    }
                    .subscribe({
                        subscription?.unsubscribe()
                        rewardable(activity).subscribe({
                            subscriber.onNext(it)
                            // Completing after the first value means the subscriber receives at
                            // most one reward.
                            subscriber.onCompleted()
                        }, {
                            subscriber.onError(it)
                        }, {
                            // rewardable() may choose no ad (rewardNone), which completes with no value.
                            subscriber.onCompleted()
                        })
                    }, {
                        subscriber.onError(it)
                    })
        }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Completes at once with no items, so subscribers get onCompleted and no reward value.
     */
    private fun rewardNone() = Observable.empty<Int>()

    /**
     * The type argument T must match the class built for the given type; a mismatch fails with
     * ClassCastException at the caller, not inside this method.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : IAds<*>> getAds(type: Type, unit: Unit): T? {
        if (adsMap[type] == null) {
            adsMap[type] = HashMap()
        }
        val id = when (type) {
            Type.Splash -> SplashAds.id(unit)
            Type.Banner -> BannerAds.id(unit)
            Type.Native -> NativeAds.id(unit)
            Type.Initialized -> InitializedAds.id(unit)
            Type.Incentive -> IncentiveAds.id(unit)
        }
        // An empty id means no ad is set up for this kind and unit, so callers' safe calls turn
        // the operation into a no-op, false, or null.
        if (id.isEmpty()) return null

        // Instances are cached by id, not by unit, so units that map to the same id share one ad
        // object.
        if (adsMap[type]!![id] == null) {
            adsMap[type]!![id] = when (type) {
                Type.Splash -> SplashAds(unit)
                Type.Banner -> BannerAds(unit)
                Type.Native -> NativeAds(unit)
                Type.Initialized -> InitializedAds(unit)
                Type.Incentive -> IncentiveAds(unit)
            }
        }

        return adsMap[type]!![id] as T
    }
}
