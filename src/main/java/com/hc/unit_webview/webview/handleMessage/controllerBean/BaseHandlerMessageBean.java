package com.hc.unit_webview.webview.handleMessage.controllerBean;

import com.google.gson.JsonObject;

/**
 * {"data":{"action":"..","callbackName":"..","parameters":{..}}} as a page sends it to handleMessage.
 */
public class BaseHandlerMessageBean {
    public DataBean data;

    public static class DataBean {
        public String action;
        public String callbackName;
        public JsonObject parameters;
    }
}
