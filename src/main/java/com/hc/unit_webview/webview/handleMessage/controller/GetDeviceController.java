/*
 * Collects device facts through DeviceInfoUtils and returns them to the page in one reply with
 * result "1". The parameter bean is decoded, but start() reads nothing from it. Each call builds a
 * fresh response and sends it through the bridge.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.util.DeviceInfoUtils;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.webview.handleMessage.controllerBean.GetDeviceControllerBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;

/**
 * 获取设备信息
 */
public class GetDeviceController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final GetDeviceControllerBean getDeviceControllerBean;

    public GetDeviceController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        getDeviceControllerBean = gson.fromJson(jsonString, GetDeviceControllerBean.class);
    }

    @Override
    public void start() {

        DeviceInfoUtils deviceInfoUtils = DeviceInfoUtils.getInstance(mContext);
        CallbackResponse callbackResponse = new CallbackResponse();
        // These keys are what the page reads: deviceModel, systemVersion, deviceName,
        // statusBarHeight (the pixel height passed through pxToDp), a fixed
        // smallHorizontalBarHeight of "1", and deviceID from getAndroidId.
        callbackResponse
                .setResult("1")
                .addData("deviceModel", deviceInfoUtils.getModel())
                .addData("systemVersion", deviceInfoUtils.getOsVersion())
                .addData("deviceName", deviceInfoUtils.getBrandModel())
                .addData("statusBarHeight", deviceInfoUtils.pxToDp(deviceInfoUtils.getStatusBarHeight()))
                .addData("smallHorizontalBarHeight", "1")
                .addData("deviceID", deviceInfoUtils.getAndroidId());

        // 返回
        String json = GsonUtils.toJson(callbackResponse);
        // This call has no callback-name check, so the page must always supply a callback name for
        // this action; with a null name the script would begin with null(.
        mBridge.callback(mCallbackName + "('" + json + "')");
    }
}
