// Stand-in for the JsBridge library's BridgeWebViewClient (com.github.lzyzsd.jsbridge). The page reaches BridgeWebView
// through its JavaScript interface, so the bridge needs nothing from page loading: this is a plain WebViewClient.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    public BridgeWebViewClient(BridgeWebView webView) {
    }
}
