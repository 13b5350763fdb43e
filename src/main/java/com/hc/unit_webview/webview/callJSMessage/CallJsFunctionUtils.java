/*
 * Sends app lifecycle and refresh notices to the web page. Each method builds a request with no
 * parameters, serializes it, wraps it in a callJSMessage('...') script, and posts that in a
 * MessageEvent on the default EventBus for a subscriber to run. For example, enterBackground posts
 * callJSMessage('{"data":{"action":"enterBackground","parameters":{}}}').
 */
package com.hc.unit_webview.webview.callJSMessage;

import com.hc.unit_webview.EventBus.MessageEvent;
import com.hc.unit_webview.util.GsonUtils;

import org.greenrobot.eventbus.EventBus;

public class CallJsFunctionUtils {
    public static void enterBackground() {
        // 封装成json格式
        String json = GsonUtils.toJson(new CallJSRequestData.Builder()
                .setAction("enterBackground")
                .build());
        // 通过发送EventBus事件,调用js函数，
        EventBus.getDefault().post(new MessageEvent("callJSMessage('" + json + "')"));
    }

    public static void enterForeground() {
        String json = GsonUtils.toJson(new CallJSRequestData.Builder()
                .setAction("enterForeground")
                .build());
        // 通过发送EventBus事件,调用js函数，
        EventBus.getDefault().post(new MessageEvent("callJSMessage('" + json + "')"));
    }

    public static void refreshWebPage() {
        String json = GsonUtils.toJson(new CallJSRequestData.Builder()
                .setAction("refreshWebPage")
                .build());
        // 通过发送EventBus事件,调用js函数，
        EventBus.getDefault().post(new MessageEvent("callJSMessage('" + json + "')"));
    }
}
