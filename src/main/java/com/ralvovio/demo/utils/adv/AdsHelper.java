/*
 * Initializes the mobile ads SDK and gates a caller's next step before ad loading. It also defines
 * a nested manager that shows an app open ad whenever the whole process comes to the foreground.
 * loadConnectedAds waits a configured delay on an Rx timer, then runs the callback on the main
 * thread, optionally through NetworkUtils.test first. loadCreateAds calls the callback at once
 * unless the connection is down and the configuration allows loading only on the external network.
 * AppOpenManager runs a show-then-fetch cycle: it shows a cached ad if one exists and is under
 * four hours old, otherwise it requests one, and each dismissal clears the ad and requests the
 * next.
 */
package com.ralvovio.demo.utils.adv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.ralvovio.common.utils.Logs;
import com.ralvovio.connect.ConnectManagerProxy;
import com.ralvovio.demo.utils.NetworkUtils;
import com.ralvovio.presentation.utils.SystemConfigManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;

public class AdsHelper {

    private static AppOpenManager appOpenManager;

    /**
     * Sets up the SDK with the app id and sets the relative ad volume to 0.2 on the SDK's 0 to 1
     * scale.
     */
    public static void init(Context context) {
        MobileAds.initialize(context, "ca-app-pub-8888888888888888~8888888888");
        MobileAds.setAppVolume(0.2f);
    }

    /**
     * Same as the two-argument form with checkNet false, so complete is called directly once the
     * delay ends.
     */
    public static void loadConnectedAds(Action0 complete) {
        loadConnectedAds(complete, false);
    }

    /**
     * The delay is read from SystemConfigManager on every call and is in milliseconds. The timer
     * emits once, so the callback runs at most once per call, on the main thread. On the unchecked
     * path complete is called without a null check, so it must not be null. With checkNet it is
     * passed to NetworkUtils.test instead of being called here.
     */
    public static void loadConnectedAds(Action0 complete, boolean checkNet) {
        Observable.timer(SystemConfigManager.Companion.getInstance().adsConnectedLoadingDelay(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (checkNet) {
                        NetworkUtils.test(complete);
                    } else {
                        complete.call();
                    }
                });
    }

    /**
     * complete may be null. For example, when connected it runs at once. When disconnected with
     * external-only loading off, it also runs at once. Only when disconnected with external-only
     * loading on is it deferred to NetworkUtils.test.
     */
    public static void loadCreateAds(Action0 complete) {
        if (!ConnectManagerProxy.INSTANCE.isConnected() &&
                SystemConfigManager.Companion.getInstance().adsLoadedOnlyExternal()) {
            NetworkUtils.test(() -> {
                Logs._d("外网测试成功，开始加载广告");
                if (complete != null) complete.call();
            });
        } else {
            if (complete != null) complete.call();
        }
    }

    public static void test(Context context) {
    }

    static class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

        private static final String LOG_TAG = "AppOpenManager";
        /**
         * Static, so one flag is shared by every instance. It is set true when the ad appears and
         * false when it is dismissed, which blocks a second show while one is on screen.
         */
        private static boolean isShowingAd = false;
        private AppOpenAd appOpenAd = null;

        private AppOpenAd.AppOpenAdLoadCallback loadCallback;
        private Activity currentActivity;
        private Application application;
        /**
         * Epoch milliseconds of the last successful load. It stays 0 until the first load, when
         * appOpenAd is still null anyway.
         */
        private long loadTime = 0;

        /**
         * Needs an Application so it can observe every activity, and the process-wide lifecycle
         * whose ON_START fires when the app as a whole enters the foreground.
         */
        public AppOpenManager(Application myApplication) {
            this.application = myApplication;
            this.application.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        }

        /**
         * LifecycleObserver method that shows the app open ad when the app moves to foreground.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onStart() {
            showAdIfAvailable();
            Logs.d(LOG_TAG, "onStart");
        }

        /**
         * Request an ad
         */
        private AdRequest getAdRequest() {
            return new AdRequest.Builder().build();
        }

        /**
         * Check if ad exists and can be shown.
         */
        public boolean isAdAvailable() {
            // The age check uses a four-hour window, which is 14,400,000 ms.
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        public void showAdIfAvailable() {
            // Only show ad if there is not already an app open ad currently showing
            // and an ad is available.
            if (!isShowingAd && isAdAvailable()) {
                Logs.d(LOG_TAG, "Will show ad.");

                FullScreenContentCallback fullScreenContentCallback =
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                appOpenAd = null;
                                // Clearing the flag lets the next foreground event show an ad
                                // again.
                                isShowingAd = false;

                                // appOpenAd is now null, so fetchAd's availability check fails and
                                // a new load is always issued.
                                fetchAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {

                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                isShowingAd = true;
                            }

                        };

                // Shown over the activity last recorded by the started, resumed or destroyed
                // callbacks.
                appOpenAd.show(currentActivity, fullScreenContentCallback);
            } else {
                Logs.d(LOG_TAG, "Can not show ad.");
                // On a cold start no ad is cached, so the first foreground only starts a load and
                // a later foreground shows it.
                fetchAd();
            }
        }

        /**
         * Request an ad
         */
        public void fetchAd() {
            // Have unused ad, no need to fetch another.
            if (isAdAvailable()) {
                // Avoids replacing a fresh cached ad with another request.
                return;
            }

            // A new callback is created for each fetch and replaces the previous one in the field.
            loadCallback =
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        /**
                         * Called when an app open ad has loaded.
                         *
                         * @param ad the loaded app open ad.
                         */
                        @Override
                        public void onAppOpenAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            // Both the ad and its timestamp must be stored, because isAdAvailable
                            // needs a non-null ad and a recent loadTime.
                            loadTime = (new Date()).getTime();
                        }

                        /**
                         * Called when an app open ad has failed to load.
                         *
                         * @param loadAdError the error.
                         */
                        @Override
                        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    };
            AdRequest request = getAdRequest();
            // Loads a portrait app open ad using the application context, so no activity is needed
            // to fetch.
            AppOpenAd.load(
                    this.application, "ca-app-pub-0000000000000000/0000000000", request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);

        }


        /**
         * ActivityLifecycleCallback methods.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Tracks the foreground activity so that show() has a host.
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears the reference when any activity is destroyed, even one that is not the
            // current activity.
            currentActivity = null;
        }


        /**
         * Utility method to check if ad was loaded less than n hours ago.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            // For example, an ad loaded 3 hours ago gives 10,800,000 < 14,400,000, which is true.
            // One loaded 5 hours ago gives 18,000,000, which is false.
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }
    }

}
