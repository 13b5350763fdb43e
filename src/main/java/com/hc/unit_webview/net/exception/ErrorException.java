package com.hc.unit_webview.net.exception;

/**
 * An error whose message is shown as is.
 */
public class ErrorException extends RuntimeException {
    public ErrorException(String message) {
        super(message);
    }
}
