/*
 * Sets up process-wide services when the application process starts. Helpers and the crash handler
 * are initialised before the parent application's startup. Ads, font injection and the day/night
 * theme are then applied in the main process only. Firebase crash reporting and CrispManager are
 * set up in every process.
 */
package com.ralvovio.demo

import android.os.Build
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.demo.utils.CrashHandler
import com.ralvovio.demo.utils.CrispManager
import com.ralvovio.demo.utils.adv.AdsHelper
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.utils.secret.SecretHelper
import com.belvetec.ang.AngApplication
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

open class BaseApplication : AngApplication() {

    override fun onCreate() {

        // WebView.setDataDirectorySuffix exists from API 28 and must be called before any WebView
        // is created in the process, so it runs first; the suffix is set only when the current
        // process name equals the package name.
        if (Build.VERSION.SDK_INT >= 28) {
            val processName: String = DeviceHelper.getProcessName(this)
            val packageName = this@BaseApplication.packageName
            if (processName == packageName) {
                // use the process name as the WebView data directory suffix
                try {
                    WebView.setDataDirectorySuffix(processName)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // These run before super.onCreate(), so they are already initialised when
        // AngApplication.onCreate runs.
        AppKeeper.init(this)
        SecretHelper.init(this)
        MkvPreferenceDataStore.init(this)
        CrashHandler.instance?.init(this)
        super.onCreate()
        // Ads, the default Calligraphy font and the night-mode setting apply only in the main
        // process; other processes of the app skip them.
        if (DeviceHelper.isMainProcess(this)) {
            AdsHelper.init(this)
            ViewPump.init(ViewPump.builder()
                    .addInterceptor(CalligraphyInterceptor(
                            CalligraphyConfig.Builder()
                                    .setDefaultFontPath("fonts/Comfortaa-Bold-Simple.ttf")
                                    .setFontAttrId(com.ralvovio.ui.R.attr.fontPath)
                                    .build()))
                    .build())

            AppCompatDelegate.setDefaultNightMode(ConfigManager.getInstance().dayNightMode)
        }

        // Firebase is initialised after super.onCreate() in every process, and Crashlytics
        // collection is switched on explicitly.
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true

        CrispManager.init(this)
    }
}
