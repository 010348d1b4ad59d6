/*
 * Loads a web page inside a fragment. The fragment inflates a layout holding a
 * PlusDefaultFrameLayout, a CustomWebView and a ProgressBar. In onViewCreated it wires the error
 * page, the loading listener and the retry listeners, then loads the "url" argument with an
 * optional "header" bundle. Loading callbacks drive the progress bar and the layout's loading and
 * success states, and page and custom-view events are forwarded to empty open hooks. mUrl keeps
 * the normalized address that refresh and error retry load again. All view access goes through
 * requireView, so any call that reaches a view throws if it is made while the fragment has no
 * view.
 */
package com.ralvovio.demo.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.demo.widget.plus.PlusDefaultFrameLayout
import com.ralvovio.demo.widget.webview.CustomWebView
import com.ralvovio.ui.R

open class ParentPlusWebFragment : ParentFragment() {

    private var mUrl: String? = null
    /**
     * Read in onStart to decide whether the progress bar appears when a load begins; changed only
     * through setProgressEnable.
     */
    private var isProgressEnable = true

    /**
     * The layout must contain plus_refresh_view, plus_content_view and web_progress, which every
     * method looks up by id.
     */
    protected open fun getLayoutId(): Int {
        return R.layout.fragment_web_view
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without attaching to the container; the returned view is what requireView
        // yields elsewhere in the class.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).run {
            // The error page is inflated without a parent and starts hidden. Its btnRefresh button
            // reloads the web view's current page directly instead of calling loadUrl.
            errorView = LayoutInflater.from(this@ParentPlusWebFragment.context).inflate(R.layout.plus_page_error, null)
            errorView.visibility = View.GONE
            errorView.findViewById<View>(R.id.btnRefresh).setOnClickListener {
                requireView().findViewById<CustomWebView>(R.id.plus_content_view).reload()
            }
        }
        requireView().findViewById<CustomWebView>(R.id.plus_content_view).setOnSafeSslError(true)
        requireView().findViewById<CustomWebView>(R.id.plus_content_view).addJavascriptInterface(this)
        requireView().findViewById<CustomWebView>(R.id.plus_content_view).setOnLoadingListener(object : CustomWebView.SimpleLoadingListener() {
            // Cleared on each onPageStart and set on onPageFinish, so it is true only once the
            // latest page has finished.
            var finished = false
            // Each load start makes the web view visible and puts the layout into refresh-loading
            // state; the bar appears only while isProgressEnable is true.
            override fun onStart() {
                if (isProgressEnable) {
                    requireView().findViewById<ProgressBar>(R.id.web_progress)?.visibility = View.VISIBLE
                }
                requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view)?.notifyLoading(LoadingType.Refresh)
                requireView().findViewById<CustomWebView>(R.id.plus_content_view)?.visibility = View.VISIBLE
            }

            override fun onFinish() {
                requireView().findViewById<ProgressBar>(R.id.web_progress)?.visibility = View.GONE
            }

            override fun onSuccess() {
                requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view)?.notifySuccess()
                onLoadingSuccess()
            }

            override fun onProgress(progress: Int) {
                requireView().findViewById<ProgressBar>(R.id.web_progress)?.progress = progress
            }

            override fun onError(errCode: Int) {
                if (finished) return
            }

            // The listener's handling and the open hook both run before finished is cleared.
            override fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStart(view, url, favicon)
                this@ParentPlusWebFragment.onPageStart(view, url, favicon)
                finished = false
            }

            override fun onPageFinish(view: WebView, url: String) {
                super.onPageFinish(view, url)
                this@ParentPlusWebFragment.onPageFinish(view, url)
                finished = true
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                super.onShowCustomView(view, callback)
                this@ParentPlusWebFragment.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                this@ParentPlusWebFragment.onHideCustomView()
            }
        })
        // Refresh and load-more start disabled; setRefreshEnable turns refresh back on.
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setLoadMoreEnabled(false)
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setRefreshEnabled(false)
        // Both retry paths call loadUrl with no header map, so argument headers go only with the
        // first load. A null mUrl makes the call return without loading.
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                loadUrl(mUrl)
            }
        })
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setOnErrorListener(object : OnPlusErrorClickListener {
            override fun onErrorClick() {
                loadUrl(mUrl)
            }
        })

        // Only the "url" and "header" arguments are read here.
        if (arguments?.containsKey("url") == true) {
            mUrl = arguments?.getString("url")
            // A header key whose value is null or not a String maps to "", since Bundle.getString
            // returns null for it. With no bundle, loadUrl uses an empty map.
            loadUrl(mUrl, arguments?.getBundle("header")?.let {
                val map = HashMap<String, String>()
                it.keySet().forEach { key -> map[key] = it.getString(key) ?: "" }
                map
            })
        }
    }

    protected open fun onLoadingSuccess() {

    }

    /**
     * Returns true after stepping back in the web view's history, and false when there is no
     * history to go back to.
     */
    override fun onBackPressed(): Boolean {
        return if (requireView().findViewById<CustomWebView>(R.id.plus_content_view).canGoBack()) {
            requireView().findViewById<CustomWebView>(R.id.plus_content_view).goBack()
            true
        } else {
            false
        }
    }

    fun loadUrl(url: String?, header: Map<String, String>? = null) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        mUrl = if (url!!.startsWith("http://") || url.startsWith("https://")) {
            url
        } else {
            "http://$url"
        }
        requireView().findViewById<CustomWebView>(R.id.plus_content_view).loadUrl(mUrl ?: "", header ?: HashMap())
    }

    fun loadHtml(content: String) {
        requireView().findViewById<CustomWebView>(R.id.plus_content_view).loadData(content, "text/html", "UTF-8")
    }

    /**
     * Changes visibility at once as well: true shows the bar even when idle, and false hides it
     * and stops onStart from showing it.
     */
    fun setProgressEnable(flag: Boolean) {
        isProgressEnable = flag
        requireView().findViewById<ProgressBar>(R.id.web_progress).visibility = if (flag) View.VISIBLE else View.GONE
    }

    fun setProgressDrawable(drawable: Drawable) {
        requireView().findViewById<ProgressBar>(R.id.web_progress).progressDrawable = drawable
    }

    fun setRefreshEnable(flag: Boolean) {
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setRefreshEnabled(flag)
    }

    /**
     * Must be called after onViewCreated, since requireView throws before then; the listener
     * passed here goes to the layout after the one set in onViewCreated.
     */
    fun setOnRefreshListener(listener: OnPlusRefreshListener) {
        requireView().findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setOnRefreshListener(listener)
    }

    /**
     * These empty hooks are called from the loading listener after its own handling, so overrides
     * need not call super.
     */
    protected open fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?) {}

    protected open fun onPageFinish(view: WebView, url: String) {}

    protected open fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}

    protected open fun onHideCustomView() {}

    protected fun getWebView(): CustomWebView {
        return requireView().findViewById(R.id.plus_content_view)
    }

    /**
     * Destroys the web view with the fragment's view. If the view is created again, onCreateView
     * and onViewCreated inflate and wire a new web view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The view is still set while onDestroyView runs
        view?.findViewById<CustomWebView>(R.id.plus_content_view)?.destroy()
    }

}
