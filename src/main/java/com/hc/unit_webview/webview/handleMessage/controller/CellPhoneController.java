/*
 * Opens the phone dialer with a number sent by the page and reports whether a dialer started. The
 * constructor decodes the parameters into a bean that holds the phone number. start() builds a
 * dial intent, launches it only when some activity resolves it, and then answers the page if a
 * callback name was given.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.webview.handleMessage.controllerBean.CellPhoneControllerBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 打电话
 */
public class CellPhoneController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final CellPhoneControllerBean cellPhoneControllerBean;

    public CellPhoneController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        cellPhoneControllerBean = gson.fromJson(jsonString, CellPhoneControllerBean.class);
    }

    @Override
    public void start() {
        // ACTION_DIAL only fills in the dialer and places no call, so no call permission is
        // needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + cellPhoneControllerBean.phone);
        intent.setData(data);

        // 解决ActivityNotFoundException
        boolean started = false;
        // Checking resolution first avoids ActivityNotFoundException on devices without a dialer;
        // started records the outcome for the reply.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
            started = true;
        }

        // 返回
        if (!TextUtils.isEmpty(mCallbackName)) {
            CallbackResponse callbackResponse = new CallbackResponse();
            // "1" means the dialer was launched; "2" means no installed app could handle the
            // intent.
            callbackResponse.setResult(started ? "1" : "2");
            String json = GsonUtils.toJson(callbackResponse);
            // Script shape: a callback name of onDial gives onDial('<json>'), which the bridge
            // runs in the page.
            mBridge.callback(mCallbackName + "('" + json + "')");
        }
    }
}
