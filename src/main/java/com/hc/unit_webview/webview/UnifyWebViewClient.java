/*
 * WebViewClient that keeps every navigation inside the same WebView, leaves SSL errors to the
 * default handling, and reports load failures to a WebPageListener. Each navigation URL goes to
 * the analytics JS hook first and is then loaded directly. Error descriptions are logged through
 * LogUtil, which prints only when enabled.
 */
package com.hc.unit_webview.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hc.unit_webview.ui.WebPageListener;
import com.hc.unit_webview.util.LogUtil;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

public class UnifyWebViewClient extends WebViewClient {

    public final Context context;

    /**
     * May be null or replaced through setPageListener; while it is null, no error callbacks are
     * made.
     */
    public WebPageListener pageListener;

    public UnifyWebViewClient(Context context, WebPageListener pageListener) {
        this.context = context;

        this.pageListener = pageListener;
    }

    public void setPageListener(WebPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    // 即将导航到新的 URL 时被调用，统一在当前 WebView 中加载
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The JS hook receives each URL before the WebView loads it.
        JSHookAop.loadUrl(webView, url);
        webView.loadUrl(url);
        // Returning true cancels the WebView's own handling, so only the loadUrl call above loads
        // the page.
        return true;
    }

    /**
     * 即将导航到新的 URL 时被调用，统一在当前 WebView 中加载。
     * 返回true会取消 WebView 自身的这次加载。
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        JSHookAop.loadUrl(webView, url);
        // Same hook-then-load order as the request-based overload.
        webView.loadUrl(url);
        return true;
    }

    /**
     * SSL 证书错误交由系统默认处理（取消加载）
     */
    @SuppressLint("WebViewClientOnReceivedSslError")
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(webView, handler, error);
    }

    /**
     * On API 23 and above this is reported for subresource failures too, not only the main frame,
     * so pageError fires only for main-frame requests. super is not called, so the int/String
     * overload is not reached from here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView webView, WebResourceRequest requestData, WebResourceError error) {
        if (error != null) {
            CharSequence description = error.getDescription();
            LogUtil.log(description.toString());
        }
        if (pageListener != null && requestData != null && requestData.isForMainFrame()) {
            pageListener.pageError();
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Unlike the newer overload, this one reports pageError for every failure, with no
        // main-frame check.
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // Null or empty descriptions are not logged.
        if (!TextUtils.isEmpty(description)) {
            LogUtil.log(description);
        }
        if (pageListener != null) {
            pageListener.pageError();
        }
    }
}
