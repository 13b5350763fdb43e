// Stand-in for Sensors Analytics' JSHookAop (com.sensorsdata.analytics.android.sdk.jsbridge), whose call its build
// plug-in left in the code: it loads the page. There is no H5 bridge to set up here.
package com.sensorsdata.analytics.android.sdk.jsbridge;

import android.webkit.WebView;

public class JSHookAop {
    public static void loadUrl(WebView webView, String url) {
        if (webView != null && url != null) webView.loadUrl(url);
    }
}
