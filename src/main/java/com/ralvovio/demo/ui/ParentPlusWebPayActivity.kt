/*
 * Finishes this web screen when a page begins loading at an address that starts with one of the
 * remotely configured hosts.
 */
package com.ralvovio.demo.ui

import android.graphics.Bitmap
import android.webkit.WebView

import com.ralvovio.presentation.remote.RemoteConfigManager

open class ParentPlusWebPayActivity : ParentPlusWebActivity() {

    override fun onPageStart(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        super.onPageStart(view, url, favicon)

        val urlFilter =
            RemoteConfigManager.getHostList()?.map { it.replace("https://", "").replace("http://", "").replace("/", "") }
        if (urlFilter != null) {
            for (filter in urlFilter) {
                if (url?.replaceFirst("https://", "")?.replaceFirst("http://", "")?.startsWith(filter) == true) {
                    finish()
                }
            }
        }
    }
}
