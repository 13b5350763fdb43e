/*
 * Handles a page's request to jump to a named page and acknowledges it. start() reads pageName and
 * compares it with "page1". It then replies with result "1" when a callback name was given.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.webview.handleMessage.controllerBean.RouteJumpBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 页面跳转
 */
public class RouteJumpController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final RouteJumpBean routeJumpBean;

    public RouteJumpController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        routeJumpBean = gson.fromJson(jsonString, RouteJumpBean.class);
    }

    @Override
    public void start() {
        String pageName = routeJumpBean.pageName;
        if ("page1".equals(pageName)) {
            // 暂未处理页面跳转
        }

        // 返回
        if (!TextUtils.isEmpty(mCallbackName)) {
            CallbackResponse callbackResponse = new CallbackResponse();
            // The reply is "1" for every pageName, matched or not.
            callbackResponse.setResult("1");
            String json = GsonUtils.toJson(callbackResponse);
            mBridge.callback(mCallbackName + "('" + json + "')");
        }
    }

}
