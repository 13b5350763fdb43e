/*
 * WebView subclass, inflated with an AttributeSet, that configures itself while it is being
 * constructed. It enables JavaScript and storage, fits pages to the screen, installs a
 * UnifyWebViewClient and exposes a MainJavascriptInterface to page scripts as AndroidBridge.
 * Because setup runs inside the constructor, the client is created before any page listener
 * exists, and setPageListener later forwards the listener to that client.
 */
package com.hc.unit_webview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hc.unit_webview.webview.UnifyWebViewClient;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;

/**
 * 包装拓展下webView
 */
public class UnifyWebView extends WebView {


    public WebPageListener pageListener;

    public UnifyWebViewClient webViewClient;

    public Context context;

    public UnifyWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        // Must be set before configureSettings, which uses this field for the cache path, the
        // client and the bridge.
        this.context = context;
        configureSettings();
    }

    public final void configureSettings() {
        WebSettings settings = this.getSettings();
        // 启用 JavaScript
        settings.setJavaScriptEnabled(true);
        // 启用 DOM 存储
        settings.setDomStorageEnabled(true);
        // 启用数据库
        settings.setDatabaseEnabled(true);
        //页面加载时适应手机屏幕进行缩放显示
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        // 禁止 file URL 访问其他内容
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        // 不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        // 设置支持 HTTP 和 HTTPS 内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 启用硬件加速
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        setWebChromeClient(new WebChromeClient());
        // pageListener is still null at this point when called from the constructor;
        // setPageListener supplies it afterwards.
        webViewClient = new UnifyWebViewClient(context, pageListener);
        setWebViewClient(webViewClient);
        MainJavascriptInterface mMainJavascriptInterface = new MainJavascriptInterface(context, this);
        //注册JS接口，JS中通过 AndroidBridge 调用
        addJavascriptInterface(mMainJavascriptInterface, "AndroidBridge");
    }


    public void setPageListener(WebPageListener pageListener) {
        this.pageListener = pageListener;
        // The client received null when it was constructed, so this forwarding is how it gets the
        // listener.
        if (webViewClient != null) {
            webViewClient.setPageListener(pageListener);
        }
    }

}
