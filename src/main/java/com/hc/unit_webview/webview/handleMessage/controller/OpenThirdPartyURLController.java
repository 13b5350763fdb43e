/*
 * Opens a link from the page inside the app's own UnifyWebViewActivity, marked as a third-party
 * URL. An empty url shows a toast instead of opening anything. In both cases the page is told
 * result "1" when a callback name was given.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.ui.UnifyWebViewActivity;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.util.ToastUtil;
import com.hc.unit_webview.webview.handleMessage.controllerBean.OpenThirdPartyURLBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 打开第三方链接
 */
public class OpenThirdPartyURLController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final OpenThirdPartyURLBean openThirdPartyURLBean;

    public OpenThirdPartyURLController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        openThirdPartyURLBean = gson.fromJson(jsonString, OpenThirdPartyURLBean.class);
    }

    @Override
    public void start() {
        // 打开第三方链接，webView打开并隐藏标题栏
        String url = openThirdPartyURLBean.url;
        if (!TextUtils.isEmpty(url)) {
            // The extras url and thirdPartyURL are the keys UnifyWebViewActivity receives, so a
            // rename here must match that activity.
            Intent intent = new Intent(mContext, UnifyWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("thirdPartyURL", true);
            mContext.startActivity(intent);
        } else {
            ToastUtil.showToast("链接为空");
        }

        // 返回
        CallbackResponse callbackResponse = new CallbackResponse();
        // The result is "1" even when the url was empty and nothing opened.
        callbackResponse.setResult("1");
        if (!TextUtils.isEmpty(mCallbackName)) {
            String json = GsonUtils.toJson(callbackResponse);
            mBridge.callback(mCallbackName + "('" + json + "')");
        }
    }
}
