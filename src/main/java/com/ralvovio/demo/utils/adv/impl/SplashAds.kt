/*
 * Loads and shows an app-open full-screen ad through Google Mobile Ads, wrapping the load callback
 * in an RxJava Observable. The loaded ad, its load time and a showing flag live in the companion
 * object, so every instance shares them. display shows the cached ad only when it is under four
 * hours old and none is on screen. Otherwise it starts a load and calls itself again when the load
 * emits. Dismissing the ad clears the cache, preloads the next one and runs an optional Action0
 * passed as the first extra.
 */
package com.ralvovio.demo.utils.adv.impl

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.utils.Logs
import com.ralvovio.demo.utils.adv.Type
import com.ralvovio.demo.utils.adv.Unit
import rx.Observable
import rx.functions.Action0
import java.util.Date

class SplashAds(unit: Unit) : BaseAds<AppOpenAd>(unit) {
	companion object {
		var appOpenAd: AppOpenAd? = null

		var isShowing = false

		var loadTime: Long = -1

		/**
		 * Compares the milliseconds since loadTime with numHours times 3,600,000. For 4 hours the
		 * limit is 14,400,000 ms, so an ad loaded 5 hours ago fails. While loadTime is still -1,
		 * the difference is about the current epoch time, so the check is false.
		 */
		private fun wasLoadTimeLessThanNHoursAgo(numHours: Long): Boolean {
			val dateDifference: Long = Date().time - loadTime
			val numMilliSecondsPerHour: Long = 3600000
			return dateDifference < numMilliSecondsPerHour * numHours
		}

		fun id(unit: Unit): String {
			return "ca-app-pub-0000000000000000/0000000000"
		}
	}

	override val id: String get() {
		return id(unit)
	}

	override val type: Type get() {
		return Type.Splash
	}

	override val prepareCount: Int get() {
		return 1
	}

	/**
	 * Each subscription starts a new load. On success the ad and its timestamp are stored in the
	 * companion before the ad is emitted, so ready() already sees them. On failure a
	 * NullPointerException is emitted instead of the LoadAdError, which is only logged.
	 */
	override fun load(context: Context, vararg extra: Any): Observable<AppOpenAd> {
		return Observable.create {
			val loadCallback: AppOpenAd.AppOpenAdLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
				override fun onAppOpenAdLoaded(ad: AppOpenAd) {
					appOpenAd = ad
					loadTime = Date().time
					it.onNext(appOpenAd)
					it.onCompleted()
					Logs._d(TAG, "loadSplash success")
				}

				override fun onAppOpenAdFailedToLoad(loadAdError: LoadAdError) {
					it.onError(NullPointerException())
					Logs._d(TAG, "loadSplash err $loadAdError")
				}
			}
			val request: AdRequest = createAdRequest()
			// The ad is loaded with the application context from AppKeeper rather than the context
			// argument, in portrait orientation.
			AppOpenAd.load(
				AppKeeper.getInstance().context.applicationContext, id(unit),
				request,
				AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
				loadCallback
			)
			Logs._d(TAG, "loadSplash start")
		}
	}

	override fun display(activity: Activity, vararg extra: Any): Boolean {
		// When no fresh ad is cached, this returns false at once and retries display after the
		// load emits. The retry is skipped if the activity is destroyed or finishing, and load
		// errors are swallowed by the empty handler.
		if (!ready()) {
			load(activity).subscribe({
				if (activity.isDestroyed || activity.isFinishing) {
					return@subscribe
				}
				display(activity, *extra)
			}, {})
			return false
		}
		// Stops a second show while an ad is already on screen.
		if (isShowing) {
			return false
		}
		var dismissAction: Action0? = null
		if (extra.isNotEmpty() && extra[0] is Action0) {
			dismissAction = extra[0] as Action0
		}
		val callback = object : FullScreenContentCallback() {
			override fun onAdDismissedFullScreenContent() {
				// Called when fullscreen content is dismissed.
				// Set the reference to null so ready() returns false.
				appOpenAd = null
				isShowing = false
				// Preloads the next ad so a later display can show it without waiting.
				load(activity).subscribe({}, {})
				dismissAction?.call()
			}

			override fun onAdFailedToShowFullScreenContent(adError: AdError) {

			}

			override fun onAdShowedFullScreenContent() {
				isShowing = true
			}
		}
		// Returns true as soon as show is requested; isShowing only becomes true later, in
		// onAdShowedFullScreenContent.
		appOpenAd?.show(activity, callback)
		return true
	}

	private fun ready(): Boolean {
		return appOpenAd != null &&
				wasLoadTimeLessThanNHoursAgo(4)
	}

}
