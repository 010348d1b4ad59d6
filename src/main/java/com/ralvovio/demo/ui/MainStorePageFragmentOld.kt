/*
 * Shows the remote store page in the WebView of a parent web fragment, sending the signed-in
 * user's cookie with it. load() is the single entry point, reached from view creation, the reload
 * button, pull-to-refresh (when the toolbar is hidden) and a sign-in change to User over RxBus.
 * Once the store URL finishes loading, script injected into the page hides its sidebars.
 */
package com.ralvovio.demo.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.hwangjr.rxbus.RxBus
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import com.hwangjr.rxbus.thread.EventThread
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.UserControl
import com.ralvovio.ui.BuildConfig
import com.ralvovio.ui.R
import kotlinx.android.synthetic.main.fragment_main_store_page.view.*
import java.util.HashMap

class MainStorePageFragmentOld : ParentPlusWebFragment() {


    companion object {
        fun newInstance(): MainStorePageFragmentOld {
            val args = Bundle()
            val fragment = MainStorePageFragmentOld()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.get().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().btnReload.setOnClickListener {
            load()
        }
        load()

        // With the toolbar turned off in the build config, the toolbar and reload button are
        // hidden and pull-to-refresh takes over reloading.
        if (!BuildConfig.STORE_SHOW_TOOLBAR) {
            requireView().toolbar2.visibility = View.GONE
            requireView().btnReload.visibility = View.GONE
            setRefreshEnable(true)
            setOnRefreshListener(object : OnPlusRefreshListener {
                override fun onRefresh() {
                    load()
                }
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_store_page
    }

    private fun load() {
        // When no user is logged in, load returns at once and the WebView keeps whatever it shows
        // now.
        if (!UserControl.getInstance().isLogin()) {
            return
        }

        val cookieValue = UserControl.getInstance().getCookieValue()
        // The same cookie value goes into the request headers under both key spellings.
        val header = HashMap<String, String>()
        header["cookie"] = cookieValue
        header["Cookie"] = cookieValue

        // Existing WebView cookies are reset before the user's cookie is set for the store URL,
        // and only then is the page requested.
        getWebView().resetCookie()
        getWebView().setCookies(
            RemoteConfigManager.getStoreUrl(),
            UserControl.getInstance().getCookie()
        )
        loadUrl(RemoteConfigManager.getStoreUrl(), header)
    }

    override fun onPageFinish(view: WebView, url: String) {
        super.onPageFinish(view, url)

        // The check is an exact string match, so a redirect or an added query string skips the
        // sidebar hiding.
        if (url == RemoteConfigManager.getStoreUrl()) {
            // A javascript: URL runs in the loaded page, so these calls rely on the page defining
            // its own $ selector function.
            view.loadUrl("javascript:$('.main-sidebar').hide()")
            view.loadUrl("javascript:$('#sidebar-wrapper').hide()")
        }
    }

    @Subscribe(
        tags = [Tag("sign_in_status_changed")],
        thread = EventThread.MAIN_THREAD
    )
    fun onSignStatusChanged(status: RxTag.SignInStatus) {
        // Only a change to User reloads the page; other statuses are ignored.
        if (status == RxTag.SignInStatus.User) {
            load()
        }
    }
}
