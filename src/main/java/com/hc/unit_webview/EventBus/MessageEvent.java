package com.hc.unit_webview.EventBus;

/**
 * A script for the page, posted on EventBus (received by UnifyWebViewActivity).
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
