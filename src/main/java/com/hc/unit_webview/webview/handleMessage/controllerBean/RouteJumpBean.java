/*
 * Carries one public pageName string as a plain field, nothing else.
 */
package com.hc.unit_webview.webview.handleMessage.controllerBean;

public class RouteJumpBean {
    public String pageName;
}
