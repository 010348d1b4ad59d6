/*
 * Sets up a WebView with JavaScript, storage, cookies and a native bridge, decides for each
 * clicked link where it goes, and turns WebViewClient and WebChromeClient callbacks into one
 * OnLoadingListener event stream. Both constructors run disableControls and then initDefault,
 * which applies the settings, registers the JsNativeInterfaceImpl bridge and installs both
 * clients. During a load, onPageStarted clears loadFailed, any error callback sets it through
 * onLoadError, and onPageFinished reports success only if no error was seen. An optional
 * HandleInterceptRequest can answer resource requests, and setOnSafeSslError lets untrusted
 * certificates on HOST_MARS hosts go ahead without a prompt.
 */
package com.ralvovio.demo.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.safe.SafeWebView;
import android.widget.ZoomButtonsController;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ralvovio.common.utils.FieldUtils;
import com.ralvovio.common.utils.Logs;
import com.ralvovio.common.widget.dialog.MessageDialog;
import com.ralvovio.presentation.remote.RemoteConfigManager;
import com.ralvovio.presentation.utils.UserControl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class CustomWebView extends SafeWebView {

    // Matched as a prefix of the lower-cased host in isMarsHost, not as an exact name or suffix.
    private static final String HOST_MARS = "mars.";
    private ZoomButtonsController zoom_controller = null;
    private OnLoadingListener mLoadingListener;
    // Bridge object that page scripts reach under the name androidEvent; it is created in
    // initDefault.
    private JsNativeInterfaceImpl mInterfaceImpl;
    private HandleInterceptRequest interceptRequest;

    // When true, onReceivedSslError proceeds silently, but only for SSL_UNTRUSTED errors on
    // HOST_MARS hosts; every other SSL error still goes to the dialog.
    private boolean unsafeSslError = false;
    // Set by onLoadError and cleared at each onPageStarted; onPageFinished reads it to decide
    // whether onLoadSuccess fires.
    private boolean loadFailed = false;
    // Holds the context the caller passed, not the derived one given to the superclass; dialogs
    // and started activities use this one.
    private Context context;

    // When set, it replaces processRequest for the WebResourceRequest overload only; the String
    // overload never consults it.
    public void setInterceptRequest(HandleInterceptRequest interceptRequest) {
        this.interceptRequest = interceptRequest;
    }

    public CustomWebView(Context context) {
        super(context);
        this.context = context;
        disableControls();
        initDefault();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
        this.context = context;
        disableControls();
        initDefault();
    }

    // Must be static because it runs inside the super(...) argument list, before the instance
    // exists.
    private static Context getFixedContext(Context context) {
        return context.createConfigurationContext(new Configuration());
    }

    // A null URL or a URL with no host gives false; the comparison ignores case, so an upper-case
    // host still matches.
    private static boolean isMarsHost(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        return host != null && host.toLowerCase(java.util.Locale.ROOT).startsWith(HOST_MARS);
    }

    // True only when the scheme and the encoded authority (host, plus any port and user info)
    // equal those of the configured host, ignoring case; the same host on a different port gives
    // false.
    private static boolean isMainHost(String url) {
        Uri uri = Uri.parse(url);
        Uri main = Uri.parse(RemoteConfigManager.INSTANCE.getHost());
        return uri.getScheme().equalsIgnoreCase(main.getScheme()) && uri.getEncodedAuthority() != null
                && uri.getEncodedAuthority().equalsIgnoreCase(main.getEncodedAuthority());
    }

    private void initDefault() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        // Page zoom is off, while the built-in zoom controls stay enabled but are not shown.
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);

        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(getContext().getApplicationContext().getDatabasePath(" ").getParent());
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("");
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);

        // setMixedContentMode exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);

        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        enableSlowWholeDocumentDraw();

        // Scripts see this bridge as androidEvent; addJavascriptInterface(Object) below registers
        // under the separate name androidWeb.
        addJavascriptInterface(mInterfaceImpl = new JsNativeInterfaceImpl(getContext()), "androidEvent");
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {

            // 在点击请求的是链接时才会调用，重写此方法返回true表明点击网页里面的链接还是在当前的webview里跳转，
            // 不跳到浏览器那边
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // Only a null URL is handed back to WebView. Every other path returns true, so
                // this method owns all other navigations and loads a page itself when it should
                // stay in this view.
                if (url == null) return false;

                try {

                    // For this host, the host of the redirect_url query parameter is sent as the
                    // Referer on a direct reload. If redirect_url is missing or parsing fails, the
                    // catch falls through to the scheme checks below.
                    if (url.startsWith("https://wx.tenpay.com")) {
                        try {
                            Uri redirectUri = Uri.parse(url);
                            String to = redirectUri.getQueryParameter("redirect_url");
                            Uri uri = Uri.parse(to);
                            String host = uri.getHost();
                            Map<String, String> extraHeaders = new HashMap<>();
                            extraHeaders.put("Referer", host);
                            loadUrl(url, extraHeaders);
                            return true;
                        } catch (Exception ignore) {}
                    }

                    // These schemes are handed to an external activity; NEW_TASK lets the start
                    // work even when context is not an Activity.
                    if (url.startsWith("alipay:") || url.startsWith("alipays:")) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } else if (url.startsWith("weixin:") || url.startsWith("wechat:")) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return true;
                    } else if (!(url.startsWith("http:") || url.startsWith("https:") )) {
                        return true;
                    } else if (UserControl.getInstance().isLogin() && isMainHost(url) && (webView instanceof CustomWebView)) {
                        CustomWebView customWebView = (CustomWebView) webView;
                        String cookieValue = UserControl.getInstance().getCookieValue();
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("cookie", cookieValue);
                        extraHeaders.put("Cookie", cookieValue);

                        // resetCookie removes every cookie, so it has to run before setCookie or
                        // it would wipe the cookie just stored.
                        customWebView.resetCookie();
                        customWebView.setCookie(url, UserControl.getInstance().getCookieValue());
                        customWebView.loadUrl(url, extraHeaders);
                    } else {
                        webView.loadUrl(url);
                    }

                } catch (Exception e) {
                    // 防止crash
                }

				// Also reached after a swallowed exception, in which case the link may not have
				// been loaded at all.
				return true;

            }

            // The default defers to the String overload above, so both call paths share the
            // routing rules.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            // loadFailed is cleared before onLoadStart, so a failure on the previous page cannot
            // block this page's success.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mLoadingListener != null) {
                    mLoadingListener.onPageStart(view, url, favicon);
                }
                loadFailed = false;
                onLoadStart();
            }

            // onLoadFinish always fires here, even after a failure. Since onLoadError has already
            // sent onFinish, a failed load delivers onFinish to the listener twice.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mLoadingListener != null) {
                    mLoadingListener.onPageFinish(view, url);
                }
                onLoadFinish();
                if (!loadFailed) onLoadSuccess();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // From M on, the newer callback below reports the error; its super call forwards here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) onLoadError(errorCode);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Called for every resource; only the page's own failure fails the load.
                if (request.isForMainFrame()) onLoadError(error.getErrorCode());
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // All three conditions are needed: the flag from setOnSafeSslError, an
                // SSL_UNTRUSTED primary error and a HOST_MARS host. An expired certificate on that
                // same host still shows the dialog.
                if (unsafeSslError && (error.getPrimaryError() == SslError.SSL_UNTRUSTED) && isMarsHost(error.getUrl())) {
                    handler.proceed();
                    return;
                }
                if (context != null) {
                    // The user decides: Continue proceeds, while Cancel or the back key cancels
                    // and reports -1 through onLoadError.
                    AlertDialog.Builder dialog = new MessageDialog.Builder(context);
                    dialog.setMessage("ssl证书验证失败");
                    dialog.setPositiveButton("继续", (dialogInterface, i) -> handler.proceed());
                    dialog.setNegativeButton("取消", (dialogInterface, i) -> {
                        handler.cancel();
                        onLoadError(-1);
                    });
                    dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
						// Back acts only when released; the press event returns false.
						if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (i == KeyEvent.KEYCODE_BACK)) {
							handler.cancel();
                            onLoadError(-1);
                            dialogInterface.dismiss();
                            return true;
						}
                        return false;
                    });
                    dialog.create().show();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // From M on, only an HTTP error for the page currently shown fails the load, and
                // subresource errors are ignored; below M every HTTP error counts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!getUrl().equals(request.getUrl().toString())) return;
                }
                onLoadError(-1);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A set interceptor fully replaces processRequest here; a null result from either
                // lets WebView fetch the resource itself.
                if (interceptRequest != null) {
                    return interceptRequest.processRequest(request);
                }
                return processRequest(request.getUrl());
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Reached only when the platform calls the String form; it never consults
                // interceptRequest.
                return processRequest(Uri.parse(url));
            }

            private WebResourceResponse processRequest(Uri uri) {
                // A null result lets WebView load the request normally.
                return null;
            }
        });
        // This client replaces the plain one set earlier and forwards progress and full-screen
        // views to the loading listener.
        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress arrives as 0 to 100 and is forwarded unchanged to onProgress.
                onLoadProgress(newProgress);
            }

            @Override
            public View getVideoLoadingProgressView() {
                return super.getVideoLoadingProgressView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The listener gets the view together with the callback it needs to end the custom
                // view later.
                if (mLoadingListener != null) {
                    mLoadingListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                if (mLoadingListener != null) {
                    mLoadingListener.onHideCustomView();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadHtml(String html) {
        // loadData takes the markup as a data URL, so no base URL exists for resolving relative
        // links in it.
        loadData(html, "text/html", "UTF-8");
    }

    public void addJavascriptInterface(Object object) {
        // Uses the name androidWeb, separate from androidEvent; as with any WebView interface, it
        // is visible to pages loaded after this call.
        addJavascriptInterface(object, "androidWeb");
    }

    public void resetCookie() {
        // Turns on cookies, including file-scheme cookies and third-party cookies for this view,
        // then removes session cookies and all cookies; the removals run asynchronously and only
        // log their results.
        CookieManager instance = CookieManager.getInstance();
        CookieManager.setAcceptFileSchemeCookies(true);
        instance.setAcceptCookie(true);
        instance.setAcceptThirdPartyCookies(this, true);
        instance.removeSessionCookies(b -> Logs._d("clear sc ---> " + b));
        instance.removeAllCookies(b -> Logs._d("clear ac ---> " + b));
    }

    public void setCookie(String url, String cookie) {
        CookieManager instance = CookieManager.getInstance();
        // Stores one cookie string for url and flushes it to persistent storage.
        instance.setCookie(url, cookie, b -> Logs._d("cookie ---> " + b));
        instance.flush();
    }

    public void setCookies(String url, List<String> cookies) {
        CookieManager instance = CookieManager.getInstance();
        // A null or empty list stores nothing, but the store is still flushed; each entry is
        // stored as its own cookie string for url.
        if (cookies != null && !FieldUtils.isEmpty(cookies)) {
            for (String cookie : cookies) {
                instance.setCookie(url, cookie, b -> Logs._d("cookie ---> " + b + " : " + cookie));
            }
        }
        instance.flush();
    }

    protected void onLoadStart() {
        if (mLoadingListener != null) {
            mLoadingListener.onStart();
        }
    }

    protected void onLoadFinish() {
        if (mLoadingListener != null) {
            mLoadingListener.onFinish();
        }
    }

    protected void onLoadProgress(int progress) {
        if (mLoadingListener != null) {
            mLoadingListener.onProgress(progress);
        }
    }

    // Codes are WebViewClient error codes, or -1 from the HTTP-error and SSL paths. Setting
    // loadFailed makes the next onPageFinished skip onLoadSuccess, and onFinish is sent right
    // away.
    public void onLoadError(int code) {
        loadFailed = true;
        if (mLoadingListener != null) {
            mLoadingListener.onError(code);
            mLoadingListener.onFinish();
        }
    }

    protected void onLoadSuccess() {
        if (mLoadingListener != null) {
            mLoadingListener.onSuccess();
        }
    }

    // Keeps built-in zoom on but its on-screen buttons hidden; both constructors call it, and
    // destroy calls it again.
    private void disableControls() {
        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    public void setOnLoadingListener(OnLoadingListener l) {
        mLoadingListener = l;
    }

    // Read on every SSL error, so changing it affects later errors, including those in a load
    // already under way.
    public void setOnSafeSslError(boolean unsafeSslError) {
        this.unsafeSslError = unsafeSslError;
    }

    // Detaches the view from its parent and hides it before super.destroy; exceptions in this part
    // are printed and super.destroy still runs.
    @Override
    public void destroy() {
        try {
            disableControls();
            // WebView移除出布局结构
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
            // 隐藏视图、移除布局
            setVisibility(GONE);
            removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.destroy();
    }

    // Within a load, onPageStart comes before onStart, and onPageFinish comes before onFinish,
    // which is followed by onSuccess when no error was reported.
    public interface OnLoadingListener {
        void onPageStart(WebView view, String url, Bitmap favicon);

        void onPageFinish(WebView view, String url);

        void onStart();

        void onFinish();

        void onSuccess();

        void onProgress(int progress);

        void onError(int error);

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onHideCustomView();
    }

    // Every method is empty, so a subclass overrides only the events it needs.
    public static class SimpleLoadingListener implements OnLoadingListener {
        @Override
        public void onPageStart(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinish(WebView view, String url) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onError(int error) {

        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        }

        @Override
        public void onHideCustomView() {

        }
    }

    // Called from shouldInterceptRequest, which WebView runs off the UI thread; returning null
    // lets the request load normally.
    public interface HandleInterceptRequest {
        WebResourceResponse processRequest(WebResourceRequest request);
    }
}
