/*
 * Routes JSON messages that page JavaScript sends through the WebView bridge to native actions.
 * handleMessage parses each message into an action name, a parameter object and a callback name.
 * It first offers the message to the plugin manager; if no plugin takes it, an if/else chain maps
 * the action to a controller, an ActionListenerFragment call, an EventBus post or a Flutter jump.
 * The message is then passed to the parent handler unless a controller was built. The instance
 * keeps the listener, the WebView and a debounce timestamp across calls, and UI work is posted to
 * the Activity's main thread.
 */
package com.hc.intelli_easy.webview.handleMessage;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.intelli_easy.utils.JumpFlutterUtils;
import com.hc.intelli_easy.utils.LoadingUtils;
import com.hc.intelli_easy.utils.LuYinSdkInit;
import com.hc.intelli_easy.utils.ModuleBridgeCallbackImpl;
import com.hc.intelli_easy.webview.activity.MyWebActivity;
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity;
import com.hc.intelli_easy.webview.bean.ChooseImage;
import com.hc.intelli_easy.webview.bean.DeleteItemStatus;
import com.hc.intelli_easy.webview.bean.DownloadVideo;
import com.hc.intelli_easy.webview.bean.JumpToPage;
import com.hc.intelli_easy.webview.bean.NativeDialog;
import com.hc.intelli_easy.webview.bean.OpenNewWeb;
import com.hc.intelli_easy.webview.bean.SaveBase64Image;
import com.hc.intelli_easy.webview.bean.ShareConversation;
import com.hc.intelli_easy.webview.bean.ShareItemStatus;
import com.hc.intelli_easy.webview.bean.ShareLink;
import com.hc.intelli_easy.webview.bean.ShareLinkOrImageBig;
import com.hc.intelli_easy.webview.bean.SharePlatforms;
import com.hc.intelli_easy.webview.bean.SharePosterInfoBig;
import com.hc.intelli_easy.webview.bean.ShareVideoParams;
import com.hc.intelli_easy.webview.bean.SyncWebTitle;
import com.hc.intelli_easy.webview.bean.TabChangeEvent;
import com.hc.intelli_easy.webview.handleMessage.controller.GetAppInfoControllerFragment;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.webview.handleMessage.controller.BaseController;
import com.hc.unit_webview.webview.handleMessage.controllerBean.BaseHandlerMessageBean;

import org.greenrobot.eventbus.EventBus;

/**
 * Bridge object whose handleMessage is exposed to page JavaScript. It needs a Context that is an
 * Activity for most branches, since they cast mContext to Activity.
 */
public class JsCallNativeImpFragment extends MainJavascriptInterface {
    /**
     * Time in milliseconds of the last accepted jumpToLogin message. It lives on the instance, so
     * repeated messages from the same page share it.
     */
    private long lastClickTime = 0;
    private static final long DEBOUNCE_TIME = 500; // 防抖时间间隔（毫秒）
    /**
     * JavaScript 调用本地的回调
     */
    public ActionListenerFragment actionListener;
    
    /**
     * WebView引用，用于插件系统
     */
    private android.webkit.WebView webView;

    /**
     * Leaves webView null, so tryPluginDispatch returns false at once and every message goes
     * through the built-in action chain.
     */
    public JsCallNativeImpFragment(Context context, ActionListenerFragment actionListener) {
        super(context);
        this.actionListener = actionListener;
    }

    /**
     * Gives the WebView both to the parent and to this class, which enables plugin dispatch.
     */
    public JsCallNativeImpFragment(Context context, ActionListenerFragment actionListener, android.webkit.WebView webView) {
        super(context, webView);
        this.actionListener = actionListener;
        this.webView = webView;
    }

    /**
     * 尝试通过插件系统分发消息
     * 
     * @param action 动作名称
     * @param parameters 参数
     * @param callbackName 回调函数名
     * @return true 如果插件成功处理了消息，false 否则
     */
    private boolean tryPluginDispatch(String action, JsonObject parameters, String callbackName) {
        // Plugins need an Activity, a WebView and a listener; if any is missing, the caller falls
        // back to the built-in actions.
        if (actionListener == null || !(mContext instanceof android.app.Activity) || webView == null) {
            return false;
        }

        try {
            android.app.Activity activity = (android.app.Activity) mContext;
            // A new PluginContext is built for every message, holding the current activity,
            // WebView, listener and the shared plugin manager singleton.
            com.hc.intelli_easy.webview.plugin.PluginContext pluginContext = 
                    new com.hc.intelli_easy.webview.plugin.PluginContext(
                            activity,
                            webView,
                            actionListener,
                            com.hc.intelli_easy.webview.plugin.WebBridgePluginManager.getInstance()
                    );
            
            // A true result means a plugin handled the action, and handleMessage then returns
            // without running any other branch.
            return com.hc.intelli_easy.webview.plugin.WebBridgePluginManager.getInstance().dispatch(
                    action, parameters, callbackName, pluginContext);
        } catch (Exception e) {
            // Any exception from a plugin is logged and reported as not handled, so the built-in
            // chain still gets the message.
            android.util.Log.e("JsCallNativeImpFragment", "Plugin dispatch failed for action: " + action, e);
            return false;
        }
    }

    @JavascriptInterface
    @Override
    public void handleMessage(String jsonObject) {
        // Methods marked with JavascriptInterface run on a WebView background thread, not the main
        // thread. That is why branches that touch views or start screens wrap their work in
        // runOnUiThread.
        Gson gson = new Gson();
        // The message must have a data object carrying action, callbackName and parameters; each
        // branch below parses parameters into its own bean type.
        BaseHandlerMessageBean baseHandlerMessageBean = gson.fromJson(jsonObject, BaseHandlerMessageBean.class);
        BaseHandlerMessageBean.DataBean data = baseHandlerMessageBean.data;
        JsonObject parameters = data.parameters;
        String callbackName = data.callbackName;
        String action = data.action;
        android.util.Log.e("AAAAAAAAAAAAAA", "handleMessage: "+parameters+"=="+callbackName+"=="+action);

        // 首先尝试通过插件系统处理
        if (tryPluginDispatch(action, parameters, callbackName)) {
            return;
        }

        // Only getAppInfo sets a controller. Every other matched or unmatched action leaves this
        // null, so the message also goes to super.handleMessage at the end.
        BaseController baseController = null;

        if ("getAppInfo".equals(action)) {
            baseController = new GetAppInfoControllerFragment(callbackName, actionListener);
        } else if ("jumpToLogin".equals(action)) {
            // Debounce with a 500 ms window. If accepted calls arrive at 1000 ms and then at 1300
            // ms, the gap is 300 < 500, so the second returns. A call at 1600 ms has a gap of 600
            // from the stored 1000 and is accepted. A rejected call does not update lastClickTime,
            // and its early return also skips the parent handler.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime < DEBOUNCE_TIME) {
                return;
            }
            lastClickTime = currentTime;

            // 展示loading框
            ((android.app.Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loading dialog is shown before the Flutter one-login screen opens. Both
                    // run on the UI thread.
                    LoadingUtils.show(mContext, false, true, null, null);
                    JumpFlutterUtils.INSTANCE.openOneLogin();
                }
            });
        } else if ("chooseImage".equals(action)) {
            // Type "1" picks the album and "2" the camera. Upload "1" uses the direct-upload
            // listener methods, and any other value uses the NewMethod variants; only the album
            // variant receives maxCount. Any other type does nothing here.
            ChooseImage chooseImage = gson.fromJson(parameters, ChooseImage.class);
            if ("1".equals(chooseImage.getType())){
                // 相册
                if ("1".equals(chooseImage.getUpload())){
                    // 直传
                    actionListener.openAlbum(callbackName);
                }else{
                    // 非直传
                    actionListener.openAlbumNewMethod(callbackName,chooseImage.getMaxCount());
                }
            }else if ("2".equals(chooseImage.getType())){
                // 相机
                if ("1".equals(chooseImage.getUpload())){
                    // 直传
                    actionListener.openCamera(callbackName);
                }else{
                    // 非直传
                    actionListener.openCameraNewMethod(callbackName);
                }
            }
        } else if ("jumpToPage".equals(action)) {
            JumpToPage jumpToPage = gson.fromJson(parameters, JumpToPage.class);

            ((Activity) mContext).runOnUiThread(() -> {
                // Only the route field is used. The jump runs on the UI thread.
                JumpFlutterUtils.INSTANCE.jumpFlutterPage(jumpToPage.getRoute());
            });
        } else if ("startVoiceInput".equals(action)) {
            actionListener.startVoiceInput(callbackName);
        } else if ("endVoiceInput".equals(action)) {
            actionListener.endVoiceInput(callbackName);
        } else if ("cancelVoiceInput".equals(action)) {
            actionListener.cancelVoiceInput(callbackName);
        } else if ("goBack".equals(action)) {
            actionListener.goBack();
        } else if ("openNewWeb".equals(action)) {
            // 跳转对应的页面
            OpenNewWeb openNewWeb = gson.fromJson(parameters, OpenNewWeb.class);
            // Bar type "1" is handled through events: the bean is posted, then TabChangeEvent(0)
            // selects the first tab. Both posts run on the bridge thread.
            if ("1".equals(openNewWeb.getBarType())){
                // 跳转到第一个tab
                EventBus.getDefault().post(openNewWeb);

                // 切换tab
                TabChangeEvent tabChangeEvent = new TabChangeEvent(0);
                EventBus.getDefault().post(tabChangeEvent);
            }else{
                ((Activity) mContext).runOnUiThread(() -> {
                    // Bar type "3" and a missing bar type both open MyWebActivity. Every other
                    // value, for example "2", opens SecondWebActivity.
                    if ("3".equals(openNewWeb.getBarType())){
                        // 跳转到公共url
                        MyWebActivity.Companion.navigateToWebViewActivity(mContext, openNewWeb);
                    }else if (openNewWeb.getBarType() == null){
                        // 跳转到公共url
                        MyWebActivity.Companion.navigateToWebViewActivity(mContext, openNewWeb);
                    }else{
                        SecondWebActivity.Companion.navigateToSecondActivity(mContext, openNewWeb);
                    }
                });
            }
        } else if ("saveBase64Image".equals(action)) {
            // 保存图片到本地
            SaveBase64Image saveBase64Image = gson.fromJson(parameters, SaveBase64Image.class);
            // Only non-empty base64 data reaches the listener.
            if (saveBase64Image != null && !saveBase64Image.getData().isEmpty()) {
                actionListener.saveBase64Image(callbackName, saveBase64Image.getData());
            }
        } else if ("tokenOutOfDate".equals(action)) {
            // token过期
            actionListener.tokenOutOfDate();
            ((Activity) mContext).runOnUiThread(JumpFlutterUtils.INSTANCE::tokenOutOfDate);
        }else if ("stopNativeService".equals(action)) {
            // Only clears the SDK-initialized flag. No callback is sent to JS.
            LuYinSdkInit.INSTANCE.setSdkInit(false);
        }else if ("startPushService".equals(action)){
            actionListener.startPushService(callbackName);
        }else if ("getNavigationMode".equals(action)){
            actionListener.getNavigationMode(callbackName);
        }else if ("dismissNativeLoading".equals(action)){
            /**
             * 调用隐藏原生的loading框
             * */
            actionListener.dismissNativeLoading();
        }else if ("syncWebTitle".equals(action)){
            /**
             * 同步网页title
             * */
            SyncWebTitle syncWebTitle = gson.fromJson(parameters, SyncWebTitle.class);
            // syncWebTitle, showNativeDialog and shareLink each pass one field or the whole bean,
            // and skip the call when parameters parse to null.
            if (syncWebTitle != null) {
                actionListener.syncWebTitle(syncWebTitle.getTitle());
            }
        }else if ("showNativeDialog".equals(action)){
            /**
             * 展示原生的dialog
             * */
            NativeDialog nativeDialog = gson.fromJson(parameters, NativeDialog.class);
            if (nativeDialog != null) {
                actionListener.showNativeDialog(nativeDialog.getBizType());
            }
        }else if ("shareLink".equals(action)){
            /**
             * 分享链接
             * */
            ShareLink shareLink = gson.fromJson(parameters, ShareLink.class);
            if (shareLink != null) {
                actionListener.shareLink(shareLink);
            }
        }else if ("openTongueCapture".equals(action)){
            /**
             * 打开舌象采集
             * */
            actionListener.openTongueCapture(callbackName);
        }else if ("startShareSession".equals(action)){
            // The parsed platforms are passed on as is, including null.
            SharePlatforms sharePlatforms = gson.fromJson(parameters, SharePlatforms.class);
            actionListener.startShareSession(callbackName,sharePlatforms);
        }else if ("updateShareItemStatus".equals(action)){
            ShareItemStatus sharePlatforms = gson.fromJson(parameters, ShareItemStatus.class);
            if (sharePlatforms != null){
                // Flags are strings where only "1" means true. "0", other values or a missing
                // field give false, for example enable "1" with selectAll "0" gives (true, false).
                actionListener.updateShareItemStatus("1".equals(sharePlatforms.getEnable()),"1".equals(sharePlatforms.getSelectAll()));
            }
        }else if ("shareSessionWithUrl".equals(action)){
            ShareConversation shareConversation = gson.fromJson(parameters, ShareConversation.class);
            if (shareConversation != null){
                actionListener.shareSessionWithUrl(shareConversation);
            }
        }else if ("generalShareWithPlatforms".equals(action)){
            ShareVideoParams shareVideoParams = gson.fromJson(parameters, ShareVideoParams.class);
            if (shareVideoParams != null){
                actionListener.generalShareWithPlatforms(callbackName,shareVideoParams);
            }
        }else if ("downloadVideo".equals(action)){
            DownloadVideo downloadVideo = gson.fromJson(parameters, DownloadVideo.class);
            if (downloadVideo != null){
                actionListener.downloadVideo(callbackName,downloadVideo.getUrl());
            }
        }else if ("startDeleteMessage".equals(action)){
            actionListener.startDeleteMessage(callbackName);
        }else if ("updateDeleteMessageStatus".equals(action)){
            DeleteItemStatus deleteItemStatus = gson.fromJson(parameters, DeleteItemStatus.class);
            if (deleteItemStatus != null){
                actionListener.updateDeleteMessageStatus("1".equals(deleteItemStatus.getEnable()));
            }
        }else if ("checkYouthModeUsable".equals(action)){
            ((android.app.Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ModuleBridgeCallbackImpl.Companion.checkYouthModeUsable(result -> {
                        android.util.Log.e("AAAAAAAAAAAAAA", "checkYouthModeUsable result: " + result);
                        
                        // 调用JS回调函数
                        if (webView != null && callbackName != null && !callbackName.isEmpty()) {
                            // The result is inserted into a JS call string. For callbackName "cb"
                            // and result 1, it evaluates cb({'code': '1'}).
                            java.lang.String jsCallback = callbackName + "({'code': '" + result + "'})";
                            ((android.app.Activity) mContext).runOnUiThread(() -> {
                                webView.evaluateJavascript(jsCallback, null);
                            });
                        }
                        
                        return null;
                    });
                }
            });
        }else if ("shareLinkOrImage".equals(action)){
            /**
             * 分享链接或图片
             * */
            ShareLinkOrImageBig shareLinkOrImageBig = gson.fromJson(parameters, ShareLinkOrImageBig.class);
            // This branch and showSharePoster need both a listener and a parsed bean, and pass
            // only the inner shareInfo along with the callback name.
            if (actionListener != null && shareLinkOrImageBig != null){
                actionListener.shareLinkOrImage(callbackName,shareLinkOrImageBig.getShareInfo());
            }
        }else if ("showSharePoster".equals(action)){
            /**
             * 展示分享弹窗
             * */
            SharePosterInfoBig posterInfoBig = gson.fromJson(parameters, SharePosterInfoBig.class);
            if (actionListener != null && posterInfoBig != null){
                actionListener.showSharePoster(callbackName,posterInfoBig.getShareInfo());
            }
        }

        // A built controller runs its own start; otherwise the whole raw message goes to the
        // parent interface, including for actions already handled above.
        if (baseController != null) {
            baseController.start();
        } else {
            super.handleMessage(jsonObject);
        }

    }

    /**
     * 设置ActionListener
     * 
     * @param actionListener ActionListener实例
     */
    public void setActionListener(ActionListenerFragment actionListener) {
        // Replaces the listener used by later messages and by any later PluginContext.
        this.actionListener = actionListener;
    }
    
    /**
     * 设置WebView引用
     * 
     * @param webView WebView实例
     */
    public void setWebView(android.webkit.WebView webView) {
        // Setting a non-null WebView here enables plugin dispatch and the youth-mode JS callback
        // for later messages.
        this.webView = webView;
    }
}
