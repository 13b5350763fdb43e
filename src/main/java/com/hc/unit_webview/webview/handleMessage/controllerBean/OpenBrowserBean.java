/*
 * Carries one public url string as a plain field and nothing more.
 */
package com.hc.unit_webview.webview.handleMessage.controllerBean;

public class OpenBrowserBean {
    public String url;
}
