/*
 * Opens a messaging app with a number and a prefilled message from the page, and reports whether
 * one started. start() builds an ACTION_SENDTO intent with an smsto: URI and puts the text in the
 * sms_body extra. It launches the intent only if some activity resolves it, and answers when a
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
import com.hc.unit_webview.webview.handleMessage.controllerBean.SendMessageControllerBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 发送短信
 */
public class SendMessageController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final SendMessageControllerBean sendMessageControllerBean;

    public SendMessageController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        sendMessageControllerBean = gson.fromJson(jsonString, SendMessageControllerBean.class);
    }

    @Override
    public void start() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with an smsto: URI is handled by messaging apps; for example, phone 12345
        // gives smsto:12345.
        Uri data = Uri.parse("smsto:" + sendMessageControllerBean.phone);
        intent.setData(data);
        // sms_body is the extra key that messaging apps read for the prefilled text.
        intent.putExtra("sms_body", sendMessageControllerBean.message);

        // 解决ActivityNotFoundException
        boolean started = false;
        // Checking resolution first avoids ActivityNotFoundException when no messaging app is
        // installed; started records the outcome for the reply.
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
            started = true;
        }

        // 返回
        if (!TextUtils.isEmpty(mCallbackName)) {
            CallbackResponse callbackResponse = new CallbackResponse();
            // "1" means a messaging app was launched; "2" means none could handle the intent.
            callbackResponse.setResult(started ? "1" : "2");
            String json = GsonUtils.toJson(callbackResponse);
            mBridge.callback(mCallbackName + "('" + json + "')");
        }
    }
}
