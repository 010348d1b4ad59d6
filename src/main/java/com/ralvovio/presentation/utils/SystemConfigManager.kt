/*
 * Reads app and ad settings from a key-value store named "_system_config", where most values are
 * strings holding either one number or a comma-separated list. Lists are split by the private
 * configs helpers, which pick one field by index and fall back to a default when the key or the
 * index is missing. For each Ads entry the fields are read by position: 0 is the enable flag, 1 is
 * appended to the app id prefix, 2 is the prepare count and 3 is the splash duration. The store is
 * opened on first use, and a nested preference object separately tracks the stored app version
 * code.
 */
package com.ralvovio.presentation.utils

import android.text.TextUtils
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.common.sharedpreference.SharePreferencePlus
import com.ralvovio.common.utils.DeviceHelper
import javax.inject.Inject

class SystemConfigManager @Inject constructor() {
    /**
     * lastVersion is read once, when the object is first used; firstStart() is true only if no
     * version code had been stored before then.
     */
    private object ConfigPreference : SharePreferencePlus("_config_local") {
        private const val lastVersionCode = "lastVersionCode"
        private var lastVersion = getIntValue(lastVersionCode, 0)
        private var firstStart = false

        /**
         * If the stored code is older than the running one, this writes the current code and
         * returns true, and the flag stays true for the rest of the process.
         */
        fun newVersion(): Boolean {
            if (lastVersion < DeviceHelper.getVersionCode()) {
                editIntValue(lastVersionCode, DeviceHelper.getVersionCode())
                firstStart = true
            }
            return firstStart
        }

        fun firstStart() = lastVersion == 0
    }

    private var dataStore: MkvPreferenceDataStore? = null

    /**
     * Opens the store on the first call and reuses it for each later call on this instance.
     */
    private fun dataStore(): MkvPreferenceDataStore {
        if (dataStore == null) dataStore = MkvPreferenceDataStore("_system_config")
        return dataStore!!
    }

    fun cleanCache() {
        dataStore().clear()
    }

    fun adsLoadedOnlyConnected(): Boolean {
        // Only a stored "1" counts as true, and a value that is not a number makes parseInt throw.
        val value = dataStore().getString(adsLoadedOnlyConnected, "0")!!
        return Integer.parseInt(value) == 1
    }

    fun adsLoadedOnlyExternal() = enabled(adsLoadedOnlyExternal, false)

    /**
     * For adsConnectedConfig "15,2000,3" this returns 15 and the next two calls return 2000 and 3;
     * for "15" they return 15, 1000 and 5.
     */
    fun adsConnectedDelay(): Int {
        return configs(adsConnectedConfig, 0, 10)
    }

    fun adsConnectedLoadingDelay(): Int {
        return configs(adsConnectedConfig, 1, 1000)
    }

    fun adsConnectedRetryCount(): Int {
        return configs(adsConnectedConfig, 2, 5)
    }

    fun adsBannerRefreshHz(): Int {
        val value = dataStore().getString(adsBannerRefreshHz, "0")!!
        return Integer.parseInt(value)
    }

    fun connectedProxyPackagesUrl(): String? {
        return dataStore().getString(connectedProxyPackagesUrl, "https://proxy-list.example/proxy.txt")
    }

    fun hostRetry() = dataStore().getString(hostRetry, "1")?.let { Integer.parseInt(it) } ?: 1

    fun adsRewardable() = configs(adsRewardableConfig, 0, 1)

    fun adsInterstitialAdReward() = configs(adsRewardableConfig, 1, 5)

    fun adsSplashDuration(): Int {
        val configs = adsConfigs(Ads.InitializedSplash)
        // Field 3 is used only when the list has at least four entries and that entry is not
        // empty; otherwise the result is 30.
        return if (configs.isNullOrEmpty() || configs.size <= 3 || TextUtils.isEmpty(configs[3])) 30
        else Integer.parseInt(configs[3])
    }

    private fun adsConfigs(ads: Ads) = configs(ads.key)

    fun adsEnable(ads: Ads, def: Boolean? = true): Boolean {
        // Needs an exact "1" in field 0; a missing key gives def, or true if def is null.
        return if (adsConfigs(ads) != null) "1".equals(adsConfigs(ads)?.get(0), ignoreCase = false)
        else def ?: true
    }

    // Publisher part of the app id followed directly by the configured unit id
    fun adsId(ads: Ads, def: String?): String {
        // A list with only one entry makes get(1) throw, and the catch then returns def or an
        // empty string.
        return if (adsConfigs(ads) != null) try {
            val admobId = "ca-app-pub-8888888888888888~8888888888".split("~")[0]
            "$admobId${adsConfigs(ads)?.get(1)}"
        } catch (e: Exception) {
            def ?: ""
        } else {
            def ?: ""
        }
    }

    fun adsPrepareCount(ads: Ads, def: Int? = 1): Int {
        // Field 2 is parsed when present, otherwise the result is def, or 1 if def is null.
        return if (adsConfigs(ads) != null && adsConfigs(ads)?.getOrNull(2) != null)
            Integer.parseInt(adsConfigs(ads)!![2])
        else def ?: 1
    }

    private fun enabled(key: String, def: Boolean?): Boolean {
        // A missing key reads as "1" when def is true and as "0" otherwise.
        val value = dataStore().getString(key, if (def == true) "1" else "0")!!
        return Integer.parseInt(value) == 1
    }

    /**
     * A missing key gives null, while an empty stored string gives a list with one empty entry.
     */
    private fun configs(key: String): List<String>? {
        val value = dataStore().getString(key)
        value ?: return null
        return value.split(",")
    }

    private fun configs(key: String, index: Int, def: Boolean): Boolean {
        val value = configs(key)
        return if (value != null && value.size > index)
            // Only an exact "1" is true, so values such as "true" or " 1" are false.
            value[index] == "1"
        else def
    }

    private fun configs(key: String, index: Int, def: Int): Int {
        val value = configs(key)
        return if (value != null && value.size > index)
            // A present but non-numeric or empty field makes parseInt throw instead of falling
            // back to def.
            Integer.parseInt(value[index])
        else def
    }

    private fun configs(key: String, index: Int, def: String): String {
        val value = configs(key)
        return if (value != null && value.size > index)
            value[index]
        else def
    }

    companion object {
        private const val adsLoadedOnlyConnected = "adsLoadedOnlyConnected"
        private const val adsLoadedOnlyExternal = "adsLoadedOnlyExternal"
        private const val adsConnectedConfig = "adsConnectedConfig"
        /**
         * adsBannerRefreshHz() reads the stored key "adsViewRefreshHz".
         */
        private const val adsBannerRefreshHz = "adsViewRefreshHz"
        private const val connectedProxyPackagesUrl = "connectedProxyPackagesUrl"
        private const val hostRetry = "hostRetry"
        private const val adsRewardableConfig = "adsRewardableConfig"

        private const val adsBannerConnect = "adsBannerConnect"
        private const val adsBannerLines = "adsBannerLines"
        private const val adsNativeConnect = "adsNativeConnect"
        private const val adsNativeConnectTest = "adsNativeConnectTest"
        private const val adsNativeLines = "adsNativeLines"
        private const val adsInitializedConnect = "adsInitializedConnect"
        private const val adsInitializedSplash = "adsInitializedSplash"
        private const val adsIncentive = "adsIncentive"

        private const val connectedRateFreq = "connectedRateFreq"

        /**
         * Built on first access by the by lazy delegate, apart from any instance made through
         * injection.
         */
        val instance: SystemConfigManager by lazy { SystemConfigManager() }

        /**
         * Each key names a comma-separated list read by adsEnable, adsId and adsPrepareCount;
         * adsSplashDuration reads only InitializedSplash.
         */
        enum class Ads(val key: String) {
            BannerConnect(adsBannerConnect),
            BannerLines(adsBannerLines),
            NativeConnect(adsNativeConnect),
            NativeConnectTest(adsNativeConnectTest),
            NativeLines(adsNativeLines),
            InitializedConnect(adsInitializedConnect),
            InitializedSplash(adsInitializedSplash),
            Incentive(adsIncentive),
        }
    }
}
