/*
 * Opens a URL from the page in an external app that handles ACTION_VIEW, such as a browser, and
 * reports whether it opened. The bean's url is parsed into the intent. Failures are shown to the
 * user as toasts and give the page result "2", while success gives "1". No reply is sent when
 * there is no callback name.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.util.ToastUtil;
import com.hc.unit_webview.webview.handleMessage.controllerBean.OpenBrowserBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 打开第三方标准浏览器
 */
public class OpenBrowserController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final OpenBrowserBean openBrowserBean;

    public OpenBrowserController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        openBrowserBean = gson.fromJson(jsonString, OpenBrowserBean.class);
    }

    @Override
    public void start() {
        Uri url = Uri.parse(openBrowserBean.url);
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        boolean opened = false;
        // The resolve check covers the usual case of no handler, and the catch covers a start that
        // still throws after a handler was resolved.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            // 解决ActivityNotFoundException错误
            try {
                mContext.startActivity(intent);
                // Set only after startActivity returns, so any exception leaves opened false and
                // the reply says "2".
                opened = true;
            } catch (ActivityNotFoundException e) {
                // 处理找不到合适的 activity 的情况
                ToastUtil.showToast("无法打开浏览器");
            }
        } else {
            // 处理没有应用可以处理该 intent 的情况
            ToastUtil.showToast("未找到浏览器应用");
        }

        // 返回
        if (!TextUtils.isEmpty(mCallbackName)) {
            CallbackResponse callbackResponse = new CallbackResponse();
            callbackResponse.setResult(opened ? "1" : "2");
            String json = GsonUtils.toJson(callbackResponse);
            mBridge.callback(mCallbackName + "('" + json + "')");
        }
    }
}
