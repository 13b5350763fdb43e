/*
 * Receives JSON messages from page JavaScript through handleMessage, picks a controller by the
 * message's action, and lets that controller send its answer back through callback. Each message
 * carries data.action, data.parameters and data.callbackName. The parameters object is handed to
 * the chosen controller still as a JsonObject, and the controller decodes it into its own bean.
 * Controllers keep a reference to this bridge and pass callback a finished script. The script runs
 * in the attached WebView, or is posted on the EventBus as a MessageEvent when no WebView was
 * given.
 */
package com.hc.unit_webview.webview.handleMessage;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.unit_webview.EventBus.MessageEvent;
import com.hc.unit_webview.util.LogUtil;
import com.hc.unit_webview.webview.handleMessage.controller.BaseController;
import com.hc.unit_webview.webview.handleMessage.controller.CellPhoneController;
import com.hc.unit_webview.webview.handleMessage.controller.GetDeviceController;
import com.hc.unit_webview.webview.handleMessage.controller.LocationController;
import com.hc.unit_webview.webview.handleMessage.controller.OpenBrowserController;
import com.hc.unit_webview.webview.handleMessage.controller.OpenThirdPartyURLController;
import com.hc.unit_webview.webview.handleMessage.controller.RequestController;
import com.hc.unit_webview.webview.handleMessage.controller.RouteJumpController;
import com.hc.unit_webview.webview.handleMessage.controller.SendMessageController;
import com.hc.unit_webview.webview.handleMessage.controllerBean.BaseHandlerMessageBean;

import org.greenrobot.eventbus.EventBus;

/**
 * java注入到js代码中的内容
 */
public class MainJavascriptInterface {
    /**
     * Controllers use this to start activities, resolve intents and read resources; on the
     * location denial path it is cast to an Activity.
     */
    public final Context mContext;
    /**
     * The page that sends its messages here: answers go back to it.
     */
    public WebView mWebView;

    public MainJavascriptInterface(Context context) {
        mContext = context;
    }

    /**
     * Use this form when answers should run in a page; the one-argument form leaves mWebView null,
     * so answers go to the EventBus instead.
     */
    public MainJavascriptInterface(Context context, WebView webView) {
        this(context);
        mWebView = webView;
    }

    /**
     * Runs an answer (callbackName('json')) in the page that asked; without a WebView it is posted as a MessageEvent.
     */
    public void callback(String script) {
        if (mWebView == null) {
            EventBus.getDefault().post(new MessageEvent(script));
            return;
        }
        // Evaluation is posted to the WebView's thread because handleMessage, and so most
        // controller starts, run on the JavaScript bridge thread, while evaluateJavascript must be
        // called on the WebView's UI thread.
        mWebView.post(() -> mWebView.evaluateJavascript(script, null));
    }

    /**
     * Exposed to page scripts and called with a JSON string shaped like
     * {"data":{"action":"callPhone","parameters":{...},"callbackName":"onDial"}}.
     */
    @JavascriptInterface
    public void handleMessage(String params) {
        LogUtil.log(params);
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw here, and a message without data fails on the next line;
        // neither case is caught.
        BaseHandlerMessageBean baseHandlerMessageBean = gson.fromJson(params, BaseHandlerMessageBean.class);
        JsonObject parameters = baseHandlerMessageBean.data.parameters;
        String callbackName = baseHandlerMessageBean.data.callbackName;

        String action = baseHandlerMessageBean.data.action;
        // Stays null for any action not matched below, so such a message runs nothing and gets no
        // reply.
        BaseController baseController = null;
        if ("callPhone".equals(action)) {
            baseController = new CellPhoneController(mContext, parameters, callbackName, this);
        } else if ("request".equals(action)) {
            baseController = new RequestController(mContext, parameters, callbackName, this);
        } else if ("openBrowser".equals(action)) {
            baseController = new OpenBrowserController(mContext, parameters, callbackName, this);
        } else if ("getDeviceInfo".equals(action)) {
            baseController = new GetDeviceController(mContext, parameters, callbackName, this);
        } else if ("openThirdPartyURL".equals(action)) {
            baseController = new OpenThirdPartyURLController(mContext, parameters, callbackName, this);
        } else if ("routeJump".equals(action)) {
            baseController = new RouteJumpController(mContext, parameters, callbackName, this);
        } else if ("openCameraAlbum".equals(action)) {

        } else if ("getLocation".equals(action)) {
            baseController = new LocationController(mContext, parameters, callbackName, this);
        } else if ("sendMessage".equals(action)) {
            baseController = new SendMessageController(mContext, parameters, callbackName, this);
        } else if ("exitApp".equals(action)) {
            // Ends the app process at once, so no reply is sent and no later code runs.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        if (baseController != null) {
            baseController.start();
        }
    }
}
