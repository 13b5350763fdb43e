package com.sensorsdata.analytics.android.sdk.jsbridge;

import android.view.View;
import android.webkit.WebView;

/**
 * Stands in for the Sensors Analytics SDK's JSHookAop (the call its build plug-in inserted before WebView.loadUrl):
 * loads the URL. Only the member com.hc.unit_webview calls; issue 3's Sensors stand-in replaces this file.
 */
public class JSHookAop {
    public static void loadUrl(View webView, String url) {
        if (webView instanceof WebView) {
            ((WebView) webView).loadUrl(url);
        }
    }
}
