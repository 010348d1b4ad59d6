/*
 * Stores the connection options (route mode, IPv6, UDP, per-app proxy flag and app list,
 * direct-routing entries) in the preference store named "_connect_config". Each property reads
 * from or writes to the store on every access, so there is no in-memory copy to keep in sync.
 */
package com.ralvovio.connect

import com.ralvovio.common.data.MkvPreferenceDataStore

internal object ConnectConfig {
    private val mDataStore = MkvPreferenceDataStore("_connect_config")
    private const val KEY_ROUTE = "key_route"//路由方式
    private const val KEY_IPV6 = "key_ipv6"//是否支持 IPV6
    private const val KEY_UDP = "key_udp"//是否支持 UDP
    private const val KEY_PROXY_APP = "key_proxy_app"//是否过滤app
    private const val KEY_PROXY_APP_LIST = "key_proxy_app_list"//proxy app 列表

    private const val KEY_ROUTING_DIRECT = "key_routing_direct"//direct channel

    /**
     * Compares the stored string with each Route's value; a missing or unknown value falls back to
     * BYPASS_LAN_CHN.
     */
    var route: Route
        get() {
            val value = mDataStore.getString(KEY_ROUTE)
            Route.values().forEach {
                if (it.value == value) {
                    return it
                }
            }
            return Route.BYPASS_LAN_CHN
        }
        set(value) {
            mDataStore.putString(KEY_ROUTE, value.value)
        }

    var IPV6: Boolean
        get() = mDataStore.getBoolean(KEY_IPV6, false)
        set(ipv6) = mDataStore.putBoolean(KEY_IPV6, ipv6)

    var UDP: Boolean
        get() = mDataStore.getBoolean(KEY_UDP, false)
        set(udp) = mDataStore.putBoolean(KEY_UDP, udp)

    var proxyApp: Boolean
        get() = mDataStore.getBoolean(KEY_PROXY_APP, false)
        set(proxy) = mDataStore.putBoolean(KEY_PROXY_APP, proxy)

    var proxyAppList: String
        get() = mDataStore.getString(KEY_PROXY_APP_LIST, "") ?: ""
        set(list) = mDataStore.putString(KEY_PROXY_APP_LIST, list)


    /**
     * Stored as a string set, so duplicate entries in the array collapse into one. The getter
     * returns null when the store returns no set.
     */
    var routingDirect: Array<String>?
        get() = mDataStore.getStringSet(KEY_ROUTING_DIRECT)?.toTypedArray()
        set(directList) = mDataStore.putStringSet(
            KEY_ROUTING_DIRECT,
            directList?.toMutableSet()
        )
}
