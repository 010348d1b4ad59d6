/*
 * Decides whether ads may load or show for each placement. Each gate starts from the remote ads
 * switch and the user's non-VIP status. The splash gate also needs an active connection, and the
 * connect-display gate adds a config flag.
 */
package com.ralvovio.demo.utils.adv.extension

import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.presentation.utils.UserControl

@Deprecated("no more use")
fun adsEnable(ads: SystemConfigManager.Companion.Ads): Boolean {
    return RemoteConfigManager.adsEnable() && SystemConfigManager.instance.adsEnable(ads, true)
}

fun adsLoadEnable(): Boolean {
    // This is false when remote config turns ads off or the user is VIP, and every placement gate
    // below builds on it.
    return RemoteConfigManager.adsEnable() && UserControl.getInstance().normalAdsEnable()
}

// Regular ads are shown to non-VIP users only
private fun UserControl.normalAdsEnable(): Boolean {
    return !isVip()
}

private fun connected(): Boolean {
    return ConnectManagerProxy.isConnected()
}

fun splashEnable(): Boolean {
    return connected() && adsLoadEnable()
}

fun adsConnectEnable(): Boolean {
    // The connect, line and check-in gates add nothing to adsLoadEnable, so all three turn on and
    // off together.
    return adsLoadEnable()
}

fun adsLineEnable(): Boolean {
    return adsLoadEnable()
}

fun adsCheckinEnable(): Boolean {
    return adsLoadEnable()
}

fun adsConnectDisplayEnable(): Boolean {
    // Loading and showing are gated separately, so a connect interstitial can be preloaded while
    // this config flag still blocks it from being shown.
    return adsLoadEnable() && ConfigManager.getInstance().shouldDisplayConnectClickAd()
}
