/*
 * Runs a captcha step before a request and hands back the token. A subclass picks the kind through
 * captcha(), and doCaptcha() turns that kind into an Observable of a token. For the web kinds, it
 * builds a WebView on the main thread and shows it in a dialog. It then forwards the token that
 * the page's JavaScript passes to the bridge object named Android. Closing the dialog destroys the
 * WebView. GeetestWebView also reloads a page that finished loading without growing, and keeps a
 * height in a field shared by all instances.
 */
package com.ralvovio.presentation.vm.user

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.ralvovio.common.utils.Logs
import com.ralvovio.common.widget.dialog.MessageDialog
import com.ralvovio.presentation.R
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.vm.BaseViewModel
import com.ralvovio.presentation.vm.Resource

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import rx.Observable
import rx.functions.Action1

abstract class CaptchaViewModel<T, R : Resource<T>>(application: Application) :
        BaseViewModel<T, R>(application) {

    /**
     * These are the values captcha() may return; doCaptcha() turns any other value into an error.
     */
    companion object {
        val None = 1
        val ReCaptcha = 2
        val Geetest = 3
    }

    /**
     * Null when the attached view is not an AppCompatActivity, in which case doCaptcha() emits an
     * error for both web kinds.
     */
    private fun activity(): AppCompatActivity? = view as? AppCompatActivity

    abstract fun captcha(): Int

    /**
     * None emits an empty token at once. The web captchas emit exactly one token from the page's
     * JavaScript callback and then complete, or complete without one when the user closes them.
     */
    fun doCaptcha(): Observable<String> {
        return when (captcha()) {
            None -> Observable.just("")
            ReCaptcha -> activity()?.let { activity ->
                showLoading()
                Observable.create<String> { subscriber ->
                    doAsync {
                        uiThread { _ ->
                            val webView = CaptchaWebView(activity)
                            val dialog = MessageDialog.Builder(activity)
                                    .setView(webView)
                                    .create()
                            // Every way the dialog closes, including the dismiss after a token
                            // arrives, tears down the WebView.
                            dialog.setOnDismissListener { webView.destroy() }
                            // Closed by the user before a token came: completes without a token.
                            dialog.setOnCancelListener { subscriber.onCompleted() }
                            // Runs when the page calls reCaptchaCallback through the JavaScript
                            // bridge.
                            webView.action = Action1 {
                                dialog.dismiss()
                                subscriber.onNext(it)
                                subscriber.onCompleted()
                            }
                            dialog.show()
                        }
                    }
                }
            } ?: Observable.error(NullPointerException())
            Geetest -> activity()?.let { activity ->
                showLoading()
                Observable.create<String> { subscriber ->
                    doAsync {
                        uiThread {
                            // Same flow as ReCaptcha, except that the page reports its token
                            // through callback.
                            val webView = GeetestWebView(activity)
                            val dialog = MessageDialog.Builder(activity)
                                    .setView(webView)
                                    .create()
                            dialog.setOnDismissListener { webView.destroy() }
                            dialog.setOnCancelListener { subscriber.onCompleted() }
                            webView.action = Action1 {
                                dialog.dismiss()
                                subscriber.onNext(it)

                                subscriber.onCompleted()
                            }
                            dialog.show()
                        }
                    }
                }
            }
                    ?: Observable.error(NullPointerException())

            else -> Observable.error(NullPointerException())
        }

    }


    /**
     * Shared WebView setup: JavaScript and DOM storage are on, zoom and file access are off, and
     * caching is off so each load fetches the page again.
     */
    open class BaseWebView(context: Context) : WebView(context) {
        init {
            settings.setSupportZoom(false)
            settings.javaScriptEnabled = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.setAppCacheEnabled(false)
            settings.allowFileAccess = false
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            isHorizontalScrollBarEnabled = false
            // A destroyed GeetestWebView pauses the process-wide JavaScript timers.
            resumeTimers()
        }

        /**
         * Allows cookies, including third-party ones for this view, and then clears session and
         * persistent cookies; the callbacks log whether anything was removed.
         */
        fun resetCookie() {
            val cookieManager = CookieManager.getInstance()
            CookieManager.setAcceptFileSchemeCookies(true)
            cookieManager.setAcceptCookie(true)
            cookieManager.setAcceptThirdPartyCookies(this, true)

            cookieManager.removeSessionCookies { Logs._d("clear sc ---> $it") }
            cookieManager.removeAllCookies { Logs._d("clear ac ---> $it") }
        }
    }

    class CaptchaWebView(context: Context) : BaseWebView(context) {
        /**
         * Must be set before the page reports a token; a token that arrives while this is null is
         * dropped.
         */
        var action: Action1<String>? = null

        init {
            // The page reaches JsCaptchaCallback as window.Android; the interface is added before
            // loadUrl so that the first load already sees it.
            addJavascriptInterface(JsCaptchaCallback(), "Android")
            loadUrl(RemoteConfigManager.getReCaptchaUrl())
        }

        inner class JsCaptchaCallback {
            @JavascriptInterface
            fun reCaptchaCallback(token: String) {
                action?.call(token)
            }
        }


    }

    class GeetestWebView(context: Context) : BaseWebView(context) {
        var action: Action1<String>? = null

        /**
         * The height last measured while progress was under 100, compared with the finished height
         * in onPageFinished.
         */
        var progressHeight: Int? = 0

        init {
            addJavascriptInterface(JsCaptchaCallback(), "Android")
            // Clears all cookies before the first load of the Geetest page.
            resetCookie()
            loadUrl(RemoteConfigManager.getGeetestUrl())
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    Logs._d("__onReceivedError $error")
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    Logs._d("__onPageStarted ${view?.measuredHeight}")
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    Logs._d("__onPageFinished ${view?.measuredHeight}")

                    // For this target the height is forced to 1.2 times the width, for example
                    // 1080 px for a 900 px width, and the reload check is skipped.
                    if (RemoteConfigManager.getTarget() == Config.TARGET_MALIO) {
                        view?.run {
                            layoutParams.height = (measuredWidth * 1.2).toInt()
                            requestLayout()
                        }
                        return
                    }

                    // Not taller than while loading and still flat: the captcha did not render, load it again
                    if ((view?.measuredHeight ?: 0) <= (progressHeight ?: 0)
                            && (view?.measuredHeight ?: 0) < ((view?.measuredWidth ?: 0) / 1.5)
                    ) {
                        // Example: a view 900 px wide and 300 px tall both while loading and when
                        // finished fails both tests (300 <= 300 and 300 < 600), so the page loads
                        // again; reload() is posted so it runs after this callback returns.
                        Logs._d("__onPageFinished reload")
                        view?.post { reload() }
                    } else confirmHeight = view?.measuredHeight ?: 0
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Only heights seen before loading completes are kept, so the final callback
                    // at 100 does not overwrite the height that onPageFinished compares against.
                    if (newProgress < 100) {
                        progressHeight = view?.measuredHeight
                    }
                    Logs._d("__onProgressChanged $newProgress ${view?.measuredHeight}")

                }
            }

        }

        /**
         * Clears history and cache and loads the configured Geetest URL again, in place of
         * WebView's own reload.
         */
        override fun reload() {
            clearHistory()
            clearCache(true)
            loadUrl(RemoteConfigManager.getGeetestUrl())
        }

        /**
         * Blanks the page and pauses JavaScript timers for every WebView in the process, which the
         * next BaseWebView undoes. The detach runs inside try so that a view without a ViewGroup
         * parent still reaches super.destroy().
         */
        override fun destroy() {
            clearHistory()
            clearCache(true)
            loadUrl("about:blank")
            freeMemory()
            pauseTimers()
            try {
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                (parent as ViewGroup).removeView(this)
                visibility = View.GONE
                removeAllViews()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            super.destroy()

        }

        companion object {
            /**
             * Shared by all GeetestWebView instances; holds the height from the last page finish
             * that passed the reload check.
             */
            var confirmHeight: Int = 0
        }

        inner class JsCaptchaCallback {
            @JavascriptInterface
            fun callback(token: String) {
                action?.call(token)
            }
        }
    }

    /**
     * The default argument throws if no activity is attached; both callers run this only inside
     * activity()?.let.
     */
    private fun showLoading(activity: Activity = this.activity()!!) {
        Toast.makeText(activity, R.string.captcha_loading, Toast.LENGTH_LONG).show()
    }
}
