// Stand-in for the JsBridge library's BridgeWebView (com.github.lzyzsd.jsbridge), with a message protocol of its own:
// the page calls NativeBridge.send(handlerName, data, callbackName); the handler registered under handlerName (the
// default handler when none is) gets data, and its answer calls the page function callbackName with the answer as a
// string argument (no answer is sent when callbackName is empty).
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "NativeBridge";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler;

    public BridgeWebView(Context context) {
        super(context);
        addJavascriptInterface(new PageChannel(), JS_INTERFACE);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new PageChannel(), JS_INTERFACE);
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addJavascriptInterface(new PageChannel(), JS_INTERFACE);
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    private void handleMessage(String handlerName, String data, String callbackName) {
        BridgeHandler handler = handlers.containsKey(handlerName) ? handlers.get(handlerName) : defaultHandler;
        if (handler == null) return;
        handler.handler(data, response -> {
            if (callbackName == null || callbackName.isEmpty()) return;
            mainThread.post(() -> evaluateJavascript(callbackName + "(" + JSONObject.quote(response) + ")", null));
        });
    }

    private class PageChannel {
        /** Called by the page on the WebView's JavaScript thread; the handler runs on the main thread. */
        @JavascriptInterface
        public void send(String handlerName, String data, String callbackName) {
            mainThread.post(() -> handleMessage(handlerName, data, callbackName));
        }
    }
}
