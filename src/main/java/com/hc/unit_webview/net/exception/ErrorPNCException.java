package com.hc.unit_webview.net.exception;

import java.io.IOException;

/**
 * A request stopped before it went out (no network); its message is shown as is.
 */
public class ErrorPNCException extends IOException {
    public ErrorPNCException(String message) {
        super(message);
    }
}
