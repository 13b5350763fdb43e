package com.hc.unit_webview.webview.handleMessage.controllerBean;

import java.util.HashMap;

public class RequestControllerBean {
    public String url;
    /** "GET" or "POST" */
    public String method;
    public HashMap<String, Object> headers;
    /** a JSON object, or a JSON / urlencoded string (see ParamToHashMapUtils) */
    public Object body;
}
