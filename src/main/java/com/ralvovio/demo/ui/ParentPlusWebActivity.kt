/*
 * Hosts a CustomWebView inside a PlusDefaultFrameLayout with a ProgressBar, and turns the web
 * view's loading callbacks into progress-bar visibility and the layout's loading, success and
 * error states. onCreated wires the error page, the loading listener and the retry listeners. It
 * then starts loading from the intent extras "url" (with an optional "header" bundle) and "data".
 * loadUrl stores the normalized address in mUrl, which both retry listeners load again. Page and
 * custom-view callbacks are forwarded to empty open hooks for subclasses, and every view is looked
 * up by id on each use rather than kept in a field.
 */
package com.ralvovio.demo.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.ralvovio.common.widget.plus.LoadingType
import com.ralvovio.common.widget.plus.OnPlusErrorClickListener
import com.ralvovio.common.widget.plus.OnPlusRefreshListener
import com.ralvovio.demo.widget.plus.PlusDefaultFrameLayout
import com.ralvovio.demo.widget.webview.CustomWebView
import com.ralvovio.ui.R

open class ParentPlusWebActivity : ParentActivity() {

    private var mUrl: String? = null
    /**
     * Read in onStart to decide whether the progress bar appears when a load begins; changed only
     * through setProgressEnable.
     */
    private var isProgressEnable = true

    /**
     * A layout returned here must contain the ids plus_refresh_view, plus_content_view and
     * web_progress, because every method looks them up by id.
     */
    protected open fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }

    override fun onCreated(savedInstanceState: Bundle?) {
        super.onCreated(savedInstanceState)

        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).run {
            // The error page is inflated without a parent and starts hidden. Its btnRefresh button
            // calls reload on the web view, which repeats the current page rather than going
            // through loadUrl.
            errorView = LayoutInflater.from(this@ParentPlusWebActivity.context).inflate(R.layout.plus_page_error, null)
            errorView.visibility = View.GONE
            errorView.findViewById<View>(R.id.btnRefresh).setOnClickListener {
                this@ParentPlusWebActivity.findViewById<CustomWebView>(R.id.plus_content_view).reload()
            }
        }
        findViewById<CustomWebView>(R.id.plus_content_view).setOnSafeSslError(true)
        findViewById<CustomWebView>(R.id.plus_content_view).addJavascriptInterface(this)
        findViewById<CustomWebView>(R.id.plus_content_view).setOnLoadingListener(object : CustomWebView.SimpleLoadingListener() {
            // Each load start shows the web view again after onError made it INVISIBLE, and puts
            // the layout into refresh-loading state.
            override fun onStart() {
                if (isProgressEnable) {
                    findViewById<ProgressBar>(R.id.web_progress).visibility = View.VISIBLE
                }
                findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).notifyLoading(LoadingType.Refresh)
                findViewById<CustomWebView>(R.id.plus_content_view).visibility = View.VISIBLE
            }

            override fun onFinish() {
                findViewById<ProgressBar>(R.id.web_progress).visibility = View.GONE
            }

            override fun onSuccess() {
                findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).notifySuccess()
                onLoadingSuccess()
            }

            override fun onProgress(progress: Int) {
                findViewById<ProgressBar>(R.id.web_progress).progress = progress
            }

            // INVISIBLE rather than GONE keeps the web view's space in the layout while the error
            // state shows; the next onStart makes it visible again.
            override fun onError(errCode: Int) {
                findViewById<ProgressBar>(R.id.web_progress).visibility = View.GONE
                findViewById<CustomWebView>(R.id.plus_content_view).visibility = View.INVISIBLE
                findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).notifyError()
            }

            // The page and custom-view callbacks run the listener's own handling first, then call
            // the matching open hook on this activity.
            override fun onPageStart(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStart(view, url, favicon)
                this@ParentPlusWebActivity.onPageStart(view, url, favicon)
            }

            override fun onPageFinish(view: WebView, url: String) {
                super.onPageFinish(view, url)
                this@ParentPlusWebActivity.onPageFinish(view, url)
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                super.onShowCustomView(view, callback)
                this@ParentPlusWebActivity.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                super.onHideCustomView()
                this@ParentPlusWebActivity.onHideCustomView()
            }
        })
        // Pull-to-refresh and load-more start disabled; subclasses can enable refresh again with
        // setRefreshEnable.
        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setLoadMoreEnabled(false)
        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setRefreshEnabled(false)
        // Both retry paths call loadUrl with no header map, so headers from the intent go only
        // with the first load. If mUrl is still null, the call returns without loading.
        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setOnRefreshListener(object : OnPlusRefreshListener {
            override fun onRefresh() {
                loadUrl(mUrl)
            }
        })
        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setOnErrorListener(object : OnPlusErrorClickListener {
            override fun onErrorClick() {
                loadUrl(mUrl)
            }
        })

        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title")
        }
        if (intent.hasExtra("url")) {
            mUrl = intent.getStringExtra("url")
            // Converts the "header" bundle to a string map. A key whose value is null or not a
            // String maps to "", because Bundle.getString returns null for it.
            loadUrl(mUrl, intent.getBundleExtra("header")?.let {
                val map = HashMap<String, String>()
                it.keySet().forEach { key -> map[key] = it.getString(key) ?: "" }
                map
            })
        }
        // When both "url" and "data" are present, the HTML load is issued after the URL load.
        if (intent.hasExtra("data")) {
            loadHtml(intent.getStringExtra("data"))
        }
    }

    protected open fun onLoadingSuccess() {

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first steps through the web view's history; only when there is none does the key go
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<CustomWebView>(R.id.plus_content_view).canGoBack()) {
            findViewById<CustomWebView>(R.id.plus_content_view).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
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
        findViewById<CustomWebView>(R.id.plus_content_view).loadUrl(mUrl ?: "", header ?: HashMap())
    }

    /**
     * Null content loads an empty page; the string is passed as text/html in UTF-8.
     */
    fun loadHtml(content: String?) {
        findViewById<CustomWebView>(R.id.plus_content_view).loadData(content ?: "", "text/html", "UTF-8")
    }

    /**
     * Changes visibility at once as well: true shows the bar even when nothing is loading, and
     * false hides it and stops onStart from showing it.
     */
    fun setProgressEnable(flag: Boolean) {
        isProgressEnable = flag
        findViewById<ProgressBar>(R.id.web_progress).visibility = if (flag) View.VISIBLE else View.GONE
    }

    fun setProgressDrawable(drawable: Drawable) {
        findViewById<ProgressBar>(R.id.web_progress).progressDrawable = drawable
    }

    fun setRefreshEnable(flag: Boolean) {
        findViewById<PlusDefaultFrameLayout>(R.id.plus_refresh_view).setRefreshEnabled(flag)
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
        return findViewById(R.id.plus_content_view)
    }

    /**
     * Releases the web view with the activity; loadUrl, loadHtml and getWebView must not be used
     * after this.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<CustomWebView>(R.id.plus_content_view).destroy()
    }

}
