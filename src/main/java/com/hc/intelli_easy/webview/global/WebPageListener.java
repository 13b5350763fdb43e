package com.hc.intelli_easy.webview.global;

import android.webkit.WebView;

/**
 * H5页面加载监听器
 */
public interface WebPageListener {
    /**
     * 页面开始加载
     *
     * @param webView
     * @param url
     */
    void pageStart(WebView webView, String url);

    /**
     * 监听页面加载进度
     *
     * @param webView
     * @param newProgress
     */
    void pageProgress(WebView webView, int newProgress);

    /*
     * 页面标题
     * @param webView
     * @param title
     */
    void pageTitle(WebView webView, String title);

    /**
     * 页面加载完成
     *
     * @param webView
     * @param url        加载完毕的url地址
     * @param isReceive 是否接收到主机返回的响应
     */
    void pageFinish(WebView webView, String url, boolean isReceive);

    /**
     * 加载js事件
     */
    void finishLoading();

    boolean shouldOverrideUrlLoading(WebView webView, String url);

    /**
     * 页面出错
     */
    void pageError();

}
