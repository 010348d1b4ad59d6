// Stand-in for the SafeWebView library class CustomWebView extends: a WebView that takes off the JavaScript
// bridges old system WebViews exposed by themselves.
package android.webkit.safe;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SafeWebView extends WebView {
    public SafeWebView(Context context) {
        super(context);
        removeSystemBridges();
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeSystemBridges();
    }

    private void removeSystemBridges() {
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
    }
}
