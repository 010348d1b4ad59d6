package com.ralvovio.demo.widget.webview;

import android.content.Context;

/**
 * The object CustomWebView hands to its pages as "androidEvent". No page method calls into it in
 * this app, so it offers no JavaScript methods.
 */
public class JsNativeInterfaceImpl {
    private final Context context;

    public JsNativeInterfaceImpl(Context context) {
        this.context = context;
    }
}
