/*
 * Carries a phone string and a message string as public fields.
 */
package com.hc.unit_webview.webview.handleMessage.controllerBean;

public class SendMessageControllerBean {
    public String phone;
    public String message;
}
