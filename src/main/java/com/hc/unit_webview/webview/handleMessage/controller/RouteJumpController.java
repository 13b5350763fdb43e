package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.EventBus.MessageEvent;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.webview.handleMessage.controllerBean.RouteJumpBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

import org.greenrobot.eventbus.EventBus;

/**
 * 页面跳转
 */
public class RouteJumpController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final RouteJumpBean routeJumpBean;

    public RouteJumpController(Context context, JsonObject jsonString, String callbackName) {
        mContext = context;
        mCallbackName = callbackName;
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
            callbackResponse.setResult("1");
            String json = GsonUtils.toJson(callbackResponse);
            EventBus.getDefault().post(new MessageEvent(mCallbackName + "('" + json + "')"));
        }
    }

}
