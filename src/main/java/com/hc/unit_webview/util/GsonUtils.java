/*
 * Shares one Gson instance for turning any object into a JSON string.
 */
package com.hc.unit_webview.util;

import com.google.gson.Gson;

public class GsonUtils {
    public static final Gson gson = new Gson();
    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
