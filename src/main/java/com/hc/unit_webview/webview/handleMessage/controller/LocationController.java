/*
 * Gets the device position for the page after asking for location permission at runtime. start()
 * requests fine and coarse location through AndPermission. On grant it calls
 * requestLocationFunction, which asks LocationUtils2 for a position and answers through the
 * bridge. On denial it warns the user and answers with a failure. Every reply carries the same
 * latitude, longitude and result data keys, and no path checks the callback name first.
 */
package com.hc.unit_webview.webview.handleMessage.controller;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.R;
import com.hc.unit_webview.location.LocationUtils2;
import com.hc.unit_webview.util.GsonUtils;
import com.hc.unit_webview.util.PermissionUtils;
import com.hc.unit_webview.util.ToastUtil;
import com.hc.unit_webview.webview.handleMessage.controllerBean.NoParaCommonControllerBean;
import com.hc.unit_webview.webview.handleMessage.params.CallbackResponse;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * 获取位置
 */
public class LocationController implements BaseController {
    private final Context mContext;
    private final String mCallbackName;
    private final MainJavascriptInterface mBridge;
    private final NoParaCommonControllerBean noParaCommonControllerBean;

    public LocationController(Context context, JsonObject jsonString, String callbackName, MainJavascriptInterface bridge) {
        mContext = context;
        mCallbackName = callbackName;
        mBridge = bridge;
        Gson gson = new Gson();
        noParaCommonControllerBean = gson.fromJson(jsonString, NoParaCommonControllerBean.class);
    }

    /**
     * Runs only after permission is granted; each of the two callbacks below answers the page when
     * LocationUtils2 reports a position or an error.
     */
    private void requestLocationFunction() {
        LocationUtils2.requestLocation(mContext, new LocationUtils2.LocationCallback() {
            @Override
            public void onError(String errorMessage) {
                CallbackResponse callbackResponse = new CallbackResponse();
                // An error answers with result "2" and empty coordinates, so the page gets the
                // same keys as on success.
                callbackResponse
                        .setResult("2")
                        .addData("latitude", "")
                        .addData("longitude", "")
                        .addData("result", "1"); // 内置的定位成功
                String json = GsonUtils.toJson(callbackResponse);
                mBridge.callback(mCallbackName + "('" + json + "')");
            }

            @Override
            public void onLocationReceived(double latitude, double longitude) {
                CallbackResponse callbackResponse = new CallbackResponse();
                // Coordinates are sent as strings; for example, 31.23 becomes "31.23".
                callbackResponse
                        .setResult("1")
                        .addData("latitude", String.valueOf(latitude))
                        .addData("longitude", String.valueOf(longitude))
                        .addData("result", "1"); // 内置的定位成功
                String json = GsonUtils.toJson(callbackResponse);
                mBridge.callback(mCallbackName + "('" + json + "')");
            }
        });
    }

    @Override
    public void start() {
        // 需求权限
        String[] permissionList = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

        // The start() at the end of the builder launches the request. The grant or deny action
        // runs later, so this method returns before any reply is sent.
        AndPermission.with(mContext).runtime()
                .permission(permissionList)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // 获取权限成功
                        requestLocationFunction();
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        // 获取权限失败
                        if (AndPermission.hasAlwaysDeniedPermission(mContext, data)) {// 点击不再提醒后者系统不再提醒
                            PermissionUtils.showPermissionDialog((Activity) mContext, mContext.getResources().getString(R.string.location_permission_toast));
                        } else {
                            ToastUtil.showToast(mContext.getString(R.string.location_permission_toast));
                        }
                        // Denial answers the page with result "2" and empty coordinates, after the
                        // warning has been shown.
                        CallbackResponse callbackResponse = new CallbackResponse();
                        callbackResponse
                                .setResult("2")
                                .addData("latitude", "")
                                .addData("longitude", "")
                                .addData("result", "1");
                        mBridge.callback(mCallbackName + "('" + GsonUtils.toJson(callbackResponse) + "')");
                    }
                }).start();

    }
}
