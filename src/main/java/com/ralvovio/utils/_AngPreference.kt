/*
 * Helpers that write routing and per-app proxy settings to the shared ConfigImpl under fixed keys,
 * converting ints and arrays to strings.
 */
package com.ralvovio.utils

import android.content.Context

fun ip6Enable(app: Context, enable: Boolean) {
    app.defaultDPreference.setPrefBoolean("pref_forward_ipv6", enable)
}

fun routeMode(app: Context, value: Int) {
    app.defaultDPreference.setPrefString("pref_routing_mode", value.toString())
}

fun proxyApp(app: Context, enable: Boolean) {
    app.defaultDPreference.setPrefBoolean("pref_per_app_proxy", enable)
    // Toggling per-app proxy either way also clears any stored bypass-apps value.
    app.defaultDPreference.removePreference("pref_bypass_apps")
}

fun proxyAppSet(app: Context, apps: Set<String>) {
    app.defaultDPreference.setPrefStringSet("pref_per_app_proxy_set", apps)
}

fun routingDirects(app: Context, value: Array<String>?) {
    // Null leaves the old value in place; ["a", "b"] is stored as "a,b".
    if (value != null)
        app.defaultDPreference.setPrefString("pref_v2ray_routing_direct", value.joinToString(","))
}
