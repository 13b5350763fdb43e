/*
 * Both setters return this, so calls chain. The data map starts empty and is never replaced, and
 * addData overwrites a value already stored under the same key.
 */
package com.hc.unit_webview.webview.handleMessage.params;

import java.util.HashMap;

/**
 * An answer for the page, serialised as {"result":"1","data":{..}}.
 */
public class CallbackResponse {
    public String result;
    public final HashMap<String, Object> data = new HashMap<>();

    public CallbackResponse setResult(String result) {
        this.result = result;
        return this;
    }

    public CallbackResponse addData(String key, Object value) {
        data.put(key, value);
        return this;
    }
}
