// Stand-in for the ShadowsocksR library's Base64 helper.
package com.bige0.shadowsocksr.utils

object Base64 {

    /** URL-safe (or plain) base64 to text, padded or not; line breaks are skipped. */
    fun decodeUrlSafe(text: String): String = String(
        android.util.Base64.decode(text.trim().replace('+', '-').replace('/', '_'), android.util.Base64.URL_SAFE),
        Charsets.UTF_8
    )
}
