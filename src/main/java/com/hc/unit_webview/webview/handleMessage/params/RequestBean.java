package com.hc.unit_webview.webview.handleMessage.params;

import java.util.HashMap;

/**
 * The answer of a request: the response's headers, status code and JSON body.
 */
public class RequestBean {
    public HashMap<String, Object> headers;
    public int status;
    public HashMap<String, Object> data;
}
