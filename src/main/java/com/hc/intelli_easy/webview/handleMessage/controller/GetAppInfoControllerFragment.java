/*
 * Builds the same app-information reply as GetAppInfoController, step for step, but hands the
 * JavaScript call string to an ActionListenerFragment. start reads the stored token first. An
 * empty token yields a payload with empty nickname, token and id, and a present token takes
 * nickname and id from the stored UserData. Both payloads carry the version name, status bar and
 * bottom safe area heights, youth mode and device id.
 */
package com.hc.intelli_easy.webview.handleMessage.controller;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.hc.intelli_easy.utils.DeviceUtil;
import com.hc.intelli_easy.utils.SpUtil;
import com.hc.intelli_easy.webview.bean.GetAppInfo;
import com.hc.intelli_easy.webview.bean.UserData;
import com.hc.intelli_easy.webview.handleMessage.ActionListenerFragment;
import com.hc.unit_webview.webview.handleMessage.controller.BaseController;

public class GetAppInfoControllerFragment implements BaseController {

    private final ActionListenerFragment actionListener;
    private final String mCallbackName;

    public GetAppInfoControllerFragment(String callback, ActionListenerFragment listener) {
        this.mCallbackName = callback;
        this.actionListener = listener;
    }

    @Override
    public void start() {
        // A missing callback name or listener ends the request without any reply.
        if (TextUtils.isEmpty(mCallbackName) || actionListener == null) {
            return;
        }
        Gson gson = new Gson();
        String token = SpUtil.INSTANCE.getToken();
        if (TextUtils.isEmpty(token)) {
            GetAppInfo data = new GetAppInfo("", "", DeviceUtil.getVersionName(),
                    "", DeviceUtil.getStatusBarHeight(), "0",
                    DeviceUtil.getBottomSafeAreaHeight(),
                    SpUtil.INSTANCE.getYouthModeToString(),
                    DeviceUtil.getDeviceIdNoContext());
            // For example, callback cb yields cb('{...}') for the listener.
            String url = mCallbackName + "('" + gson.toJson(data) + "')";
            Log.e("AAAAAAAAAAAAAA", "start: =======" + url);
            actionListener.onActionCallBack(url);
        } else {
            UserData userData = SpUtil.INSTANCE.getUserData();
            // If a token is stored but UserData is not, no callback is sent.
            if (userData != null) {
                GetAppInfo data = new GetAppInfo(userData.getNickname(), token, DeviceUtil.getVersionName(),
                        userData.getId(), DeviceUtil.getStatusBarHeight(), "0",
                        DeviceUtil.getBottomSafeAreaHeight(),
                        SpUtil.INSTANCE.getYouthModeToString(),
                        DeviceUtil.getDeviceIdNoContext());
                String url = mCallbackName + "('" + gson.toJson(data) + "')";
                // 回调内容含登录 token，日志中只记录回调名
                Log.e("AAAAAAAAAAAAAA", "start: =======" + mCallbackName);
                actionListener.onActionCallBack(url);
            }
        }
    }

    /**
     * Takes a page id and does nothing with it.
     */
    public void setH5PvEvent(String pageId) {
        // 不处理
    }
}
