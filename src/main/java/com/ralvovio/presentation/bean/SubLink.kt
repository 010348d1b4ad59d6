/*
 * Subscription links by protocol: ss, ssr and v2ray, each possibly null.
 */
package com.ralvovio.presentation.bean

class SubLink {
    var ss: String? = null
    var ssr: String? = null
    var v2ray: String? = null
}
