/*
 * Wraps one rewarded ad that load, ready and display all share through rewardedAd. load creates
 * the ad lazily for the configured id. If the ad is already loaded, load emits it at once;
 * otherwise it requests it and emits or errors from the load callback. display shows the ad only
 * when it is loaded and passes the earned amount to the listener given as the first extra. On
 * close it drops the ad and calls prepare, so a fresh one is fetched. reward wraps display as an
 * Observable of that amount.
 */
package com.ralvovio.demo.utils.adv.impl

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.ralvovio.common.utils.Logs._d
import com.ralvovio.demo.utils.adv.IAdsRewardable
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import com.ralvovio.presentation.utils.SystemConfigManager
import rx.Observable

class IncentiveAds(unit: Unit) : BaseAds<RewardedAd>(unit), IAdsRewardable {

    companion object {
        /**
         * Every unit resolves to the same Incentive id from SystemConfigManager, with the literal
         * passed as the default.
         */
        fun id(unit: Unit): String {

            return SystemConfigManager.instance.adsId(
                SystemConfigManager.Companion.Ads.Incentive,
                "ca-app-pub-8109262308888888/8269620148"
            )

        }
    }

    /**
     * Null means no ad object exists yet, so the next load builds one for the current id.
     */
    var rewardedAd: RewardedAd? = null

    override val type: Type get() {
        return Type.Incentive
    }

    override fun load(context: Context, vararg extra: Any): Observable<RewardedAd> {
        return Observable.create { subscriber ->
            if (rewardedAd == null) {
                rewardedAd = RewardedAd(context, id)
            }

            // A loaded ad completes the stream synchronously without issuing a new request.
            if (rewardedAd!!.isLoaded) {
                subscriber.onNext(rewardedAd)
                subscriber.onCompleted()
                return@create
            }
            _d(TAG, "loadRewardAds start ")

            getRewardTag(context)

            val callback = object : RewardedAdLoadCallback() {
                override fun onRewardedAdLoaded() {
                    subscriber.onNext(rewardedAd)
                    subscriber.onCompleted()
                    _d(TAG, "loadRewardAds success")
                }

                override fun onRewardedAdFailedToLoad(errorCode: Int) {
                    // Any failure reaches subscribers as a NullPointerException; the errorCode
                    // only goes to the log.
                    subscriber.onError(NullPointerException())
                    _d(TAG, "loadRewardAds error $errorCode")
                }
            }

            // The request is issued only when the Observable is subscribed, because
            // Observable.create defers this block.
            rewardedAd?.loadAd(createAdRequest(), callback)
        }
    }

    override fun ready(): Boolean {
        return rewardedAd?.isLoaded ?: false
    }

    override fun display(activity: Activity, vararg extra: Any): Boolean {
        if (!ready()) return false
        getRewardTag(activity)
        // extra[0] must be an AdsRewardableListener; calling with no extras throws before the ad
        // is shown.
        val listener = extra[0] as IAdsRewardable.AdsRewardableListener
        rewardedAd?.show(activity, object : RewardedAdCallback() {
            override fun onRewardedAdOpened() {
            }

            override fun onRewardedAdClosed() {
                // Clearing the field makes the load triggered by prepare build a new RewardedAd
                // instead of reusing the one just shown.
                rewardedAd = null
                prepare(activity)
                _d(TAG, "loadRewardAd close")
            }

            override fun onUserEarnedReward(item: RewardItem) {
                listener.onComplete(item.amount)
                _d(TAG, "loadRewardAd reward")
            }
        })
        return true
    }

    override val id: String get() {
        return Companion.id(unit)
    }

    /**
     * Emits the amount once and completes only when a reward is earned; closing without a reward,
     * or display returning false, leaves the stream silent.
     */
    override fun reward(activity: Activity): Observable<Int> {
        return Observable.create { subscriber ->
            display(activity, object : IAdsRewardable.AdsRewardableListener {
                override fun onComplete(amount: Int) {
                    subscriber.onNext(amount)
                    subscriber.onCompleted()
                }
            })
        }
    }

    override val prepareCount: Int get() {
        return SystemConfigManager.instance.adsPrepareCount(
            SystemConfigManager.Companion.
            Ads.Incentive)
    }
}
