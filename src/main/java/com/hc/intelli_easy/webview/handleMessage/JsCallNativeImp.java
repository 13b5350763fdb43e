/*
 * Receives JSON messages posted by page script through the @JavascriptInterface handleMessage and
 * reads action, parameters and callbackName from the parsed BaseHandlerMessageBean. Only
 * upLogFileToServe is first offered to WebBridgePluginManager. An if-else chain then maps known
 * actions onto ActionListener calls, onto Flutter jumps posted to the UI thread, or onto a
 * GetAppInfoController. Unless a controller was built, the raw message is then also handed to the
 * superclass handleMessage. The state shared across calls is the listener, the plugin WebView set
 * by setPluginWebView, and the time of the last accepted jumpToLogin.
 */
package com.hc.intelli_easy.webview.handleMessage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.hc.intelli_easy.utils.JumpFlutterUtils;
import com.hc.intelli_easy.utils.LoadingUtils;
import com.hc.intelli_easy.utils.LuYinSdkInit;
import com.hc.intelli_easy.webview.activity.MyWebActivity;
import com.hc.intelli_easy.webview.bean.AudioUploadRequest;
import com.hc.intelli_easy.webview.bean.BackBleDevice;
import com.hc.intelli_easy.webview.bean.CancelDownLoad;
import com.hc.intelli_easy.webview.bean.ChooseImage;
import com.hc.intelli_easy.webview.bean.ControlTopHeight;
import com.hc.intelli_easy.webview.bean.DownloadAndShare;
import com.hc.intelli_easy.webview.bean.FileListResponse;
import com.hc.intelli_easy.webview.bean.JumpToPage;
import com.hc.intelli_easy.webview.bean.NativeDialog;
import com.hc.intelli_easy.webview.bean.OpenNewWeb;
import com.hc.intelli_easy.webview.bean.SaveBase64Image;
import com.hc.intelli_easy.webview.bean.ShareLink;
import com.hc.intelli_easy.webview.bean.StartOrStopRecord;
import com.hc.intelli_easy.webview.bean.SyncWebTitle;
import com.hc.intelli_easy.webview.bean.UnBindData;
import com.hc.intelli_easy.webview.handleMessage.controller.GetAppInfoController;
import com.hc.intelli_easy.webview.plugin.PluginContext;
import com.hc.intelli_easy.webview.plugin.WebBridgePluginManager;
import com.hc.unit_webview.webview.handleMessage.MainJavascriptInterface;
import com.hc.unit_webview.webview.handleMessage.controller.BaseController;
import com.hc.unit_webview.webview.handleMessage.controllerBean.BaseHandlerMessageBean;

/**
 * Extends the shared MainJavascriptInterface, whose inherited mContext and mWebView fields are
 * used here.
 */
public class JsCallNativeImp extends MainJavascriptInterface {

    /**
     * Most branches call this directly with no null check, so it must be set before the page sends
     * those actions. setActionListener can replace it.
     */
    public ActionListener actionListener;

    /**
     * Stays null until setPluginWebView is called; while it is null, tryPluginDispatch does
     * nothing.
     */
    private WebView pluginWebView;
    /**
     * Time in ms of the last jumpToLogin that was acted on. Starting at 0 makes the first call
     * always pass the debounce check.
     */
    private long lastClickTime = 0;
    /**
     * Debounce window for jumpToLogin, in milliseconds.
     */
    private static final long DEBOUNCE_TIME = 500;

    // 只有 upLogFileToServe 交给插件管理器分发
    private void tryPluginDispatch(String method, JsonObject parameters, String callbackName) {
        // Every other action returns here at once and is handled only by handleMessage's own
        // chain.
        if (!"upLogFileToServe".equals(method)) return;

        // PluginContext needs an Activity, so a context that is not an Activity also skips plugin
        // dispatch.
        if (pluginWebView == null || !(mContext instanceof Activity)) return;
        // Plugin failures are logged and swallowed, so handleMessage still runs its own chain and
        // the superclass call.
        try {
            PluginContext pluginContext = new PluginContext((Activity) mContext, pluginWebView, null, WebBridgePluginManager.getInstance());
            WebBridgePluginManager.getInstance().dispatch(method, parameters, callbackName, pluginContext);
        } catch (Exception e) {
            Log.e("JsCallNativeImp", "Plugin dispatch failed for action: " + method, e);
        }
    }

    public JsCallNativeImp(Context context, ActionListener listener) {
        super(context);
        this.actionListener = listener;
    }

    @Override
    @JavascriptInterface
    public void handleMessage(String message) {
        // Only the getAppInfo branch sets a controller, and this decides at the end whether the
        // superclass also sees the message.
        BaseController baseController = null;
        Gson gson = new Gson();
        // The message must contain a data object. Fields inside it may be absent, in which case
        // they arrive as null.
        BaseHandlerMessageBean messageBean = gson.fromJson(message, BaseHandlerMessageBean.class);
        BaseHandlerMessageBean.DataBean dataBean = messageBean.data;
        JsonObject parameters = dataBean.parameters;
        String callbackName = dataBean.callbackName;
        String action = dataBean.action;

        Log.e("AAAAAAAAAAAAAA", "handleMessage: " + callbackName + "==" + action);

        // 检查是否由插件处理
        tryPluginDispatch(action, parameters, callbackName);

        // 在这里判断所有的 action
        if ("getAppInfo".equals(action)) {
            // This controller is started after the chain instead of passing the message to the
            // superclass.
            baseController = new GetAppInfoController(callbackName, actionListener);
        } else if ("jumpToLogin".equals(action)) {
            baseController = null;
            // 实现了跳转
            long currentTime = System.currentTimeMillis();
            // Example: the last accepted call was at 10,000 ms and this one is at 10,300 ms,
            // giving 300 < 500. It returns early and skips the superclass call too, while a call
            // at 10,600 ms is accepted.
            if (currentTime - lastClickTime < DEBOUNCE_TIME) {
                return; // 500 毫秒内重复调用就不执行，做一个防抖
            }
            // Updated only on accepted calls, so the window is measured from the last call that
            // went through, not from the last attempt.
            lastClickTime = currentTime;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // JavascriptInterface methods run off the main thread, so UI work such as
                    // showing the loading view is posted with runOnUiThread.
                    LoadingUtils.show(mContext, false, true, null, null);
                    JumpFlutterUtils.INSTANCE.openOneLogin();
                }
            });
        } else if ("chooseImage".equals(action)) {
            ChooseImage chooseImage = gson.fromJson(parameters, ChooseImage.class);
            // Type "1" opens the album and "2" the camera. Any other value does nothing here apart
            // from the later superclass call.
            if ("1".equals(chooseImage.getType())) {
                actionListener.openAlbum(callbackName);
            } else if ("2".equals(chooseImage.getType())) {
                actionListener.openCamera(callbackName);
            }
        } else if ("jumpToPage".equals(action)) {
            // 跳转原生页面，走 flutter
            JumpToPage jumpToPage = gson.fromJson(parameters, JumpToPage.class);
            ((Activity) mContext).runOnUiThread(() -> {
                // The route is read when the posted runnable runs on the UI thread.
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
        }else if ("openNewWeb".equals(action)) {
            OpenNewWeb openNewWeb = gson.fromJson(parameters, OpenNewWeb.class);
            ((Activity) mContext).runOnUiThread(() -> {
                // Starts a new web activity with the parsed OpenNewWeb bean, posted to the UI
                // thread.
                MyWebActivity.Companion.navigateToWebViewActivity(mContext, openNewWeb);
            });
        } else if ("saveBase64Image".equals(action)) {
            SaveBase64Image saveBase64Image = gson.fromJson(parameters, SaveBase64Image.class);
            // Empty image data is dropped instead of being forwarded.
            if (saveBase64Image != null && !saveBase64Image.getData().isEmpty()) {
                actionListener.saveBase64Image(callbackName, saveBase64Image.getData());
            }
        } else if ("tokenOutOfDate".equals(action)) {
            // 如果出现了过期, 要同步到 flutter
            actionListener.tokenOutOfDate();
            ((Activity) mContext).runOnUiThread(() -> {
                // The listener is told first on the bridge thread, then Flutter is notified on the
                // UI thread.
                JumpFlutterUtils.INSTANCE.tokenOutOfDate();
            });
        } else if ("initSDK".equals(action)) {
            // This and many later device actions ignore parameters and pass an empty extra string.
            actionListener.initSdk(callbackName, "");
        } else if("searchDeviceByBluetooth".equals(action)) {
            actionListener.searchDeviceByBluetooth(callbackName, "");
        } else if("connectBluetoothDevice".equals(action)) {
            BackBleDevice backBleDevice = gson.fromJson(parameters, BackBleDevice.class);
            // A blank serial number skips the connect. Name, token and forceUnbind are forwarded
            // unchecked.
            if (backBleDevice != null && !backBleDevice.getSn().isEmpty()) {
                actionListener.connectBluetoothDevice(callbackName, backBleDevice.getSn(), backBleDevice.getName(), backBleDevice.getToken(), backBleDevice.getForceUnbind());
            }
        } else if("disconnectBluetoothDevice".equals(action)) {
            actionListener.disconnectBluetoothDevice(callbackName, "");
        } else if("downLoadFileToPhoneByBluetooth".equals(action)) {
            FileListResponse fileListResponse = gson.fromJson(parameters, FileListResponse.class);
            // An empty file list is not forwarded.
            if (fileListResponse != null && !fileListResponse.getFiles().isEmpty()) {
                actionListener.downLoadFileToPhoneByBluetooth(callbackName, fileListResponse.getFiles());
            }
        } else if("downLoadFileToPhoneByBluetoothCancel".equals(action)) {
            actionListener.downLoadFileToPhoneByBluetoothCancel(callbackName, "");
        } else if("connectWifiwithDevice".equals(action)) {
            actionListener.connectWifiwithDevice(callbackName, "");
        }  else if("disconnectWifiwithDevice".equals(action)) {
            actionListener.disconnectWifiwithDevice(callbackName, "");
        } else if("downLoadFileToPhoneByWifiCancel".equals(action)) {
            actionListener.downLoadFileToPhoneByWifiCancel(callbackName, "");
        } else if("downLoadFileToPhoneByWifi".equals(action)) {
            actionListener.downLoadFileToPhoneByWifi(callbackName, "");
        } else if ("userSendCommandToDevice".equals(action)) {
            actionListener.userSendCommandToDevice(callbackName, "");
        } else if ("userNeedPayment".equals(action)) {
            actionListener.userNeedPayment(callbackName, "");
        } else if ("getAudiosFromPhone".equals(action)) {
            actionListener.getAudiosFromPhone(callbackName, "");
        } else if ("getAudioStreamFromPhone".equals(action)) {
            actionListener.getAudioStreamFromPhone(callbackName, "");
        } else if ("getRecordNoteDeviceInfo".equals(action)) {
            actionListener.getRecordNoteDeviceInfo(callbackName, "");
        } else if ("unbindBluetoothDevice".equals(action)) {
            // Any failure while parsing or reading clear falls back to clear 0 in the catch. This
            // includes absent parameters, which leave unBindData null.
            try {
                UnBindData unBindData = gson.fromJson(parameters, UnBindData.class);
                actionListener.unbindBluetoothDevice(callbackName, unBindData.getClear());
            } catch (Exception e) {
                actionListener.unbindBluetoothDevice(callbackName, 0);
            }
        } else if ("stopSearchDeviceByBluetooth".equals(action)) {
            actionListener.stopSearchDeviceByBluetooth(callbackName, "");
        } else if ("startRecordOrContinue".equals(action)) {
            StartOrStopRecord startOrStopRecord = gson.fromJson(parameters, StartOrStopRecord.class);
            // Both record branches parse the same StartOrStopRecord bean and skip an empty type.
            if (startOrStopRecord != null && !startOrStopRecord.getType().isEmpty()) {
                actionListener.startRecordOrContinue(callbackName, startOrStopRecord.getType());
            }
        } else if ("stopRecordOrPause".equals(action)) {
            StartOrStopRecord startOrStopRecord = gson.fromJson(parameters, StartOrStopRecord.class);
            if (startOrStopRecord != null && !startOrStopRecord.getType().isEmpty()) {
                actionListener.stopRecordOrPause(callbackName, startOrStopRecord.getType());
            }
        } else if ("upFileToServe".equals(action)) {
            AudioUploadRequest req = gson.fromJson(parameters, AudioUploadRequest.class);
            // Skips the upload when no request could be parsed.
            if (req != null) {
                actionListener.upFileToServe(callbackName, req);
            }
        } else if ("getDeviceRecordState".equals(action)) {
            actionListener.getDeviceRecordState(callbackName, "");
        } else if ("stopNativeService".equals(action)) {
            // Handled here without the listener: the only effect is clearing the SDK init flag.
            LuYinSdkInit.INSTANCE.setSdkInit(false);
        } else if ("startPushService".equals(action)) {
            actionListener.startPushService(callbackName);
        } else if ("getNavigationMode".equals(action)) {
            actionListener.getNavigationMode(callbackName);
        } else if ("controlTopHeight".equals(action)) {
            ControlTopHeight controlTopHeight = gson.fromJson(parameters, ControlTopHeight.class);
            if (controlTopHeight != null) {
                // Example: control "0" gives View.GONE, while "1" or any other string gives
                // View.VISIBLE.
                int status = controlTopHeight.getControl().equals("0") ?  View.GONE :  View.VISIBLE;
                actionListener.controlTopHeight(status);
            }
        } else if("dismissNativeLoading".equals(action)) {
            actionListener.dismissNativeLoading();
        } else if ("syncWebTitle".equals(action)) {
            SyncWebTitle syncWebTitle = gson.fromJson(parameters, SyncWebTitle.class);
            if (syncWebTitle != null) {
                actionListener.syncWebTitle(syncWebTitle.getTitle());
            }
        } else if ("showNativeDialog".equals(action)) {
            NativeDialog nativeDialog = gson.fromJson(parameters, NativeDialog.class);
            if (nativeDialog != null) {
                actionListener.showNativeDialog(nativeDialog.getBizType());
            }
        } else if ("shareLink".equals(action)) {
            ShareLink shareLink = gson.fromJson(parameters, ShareLink.class) ;
            if (shareLink != null) {
                actionListener.shareLink(shareLink);
            }
        } else if ("openTongueCapture".equals(action)) {
            actionListener.openTongueCapture(callbackName);
        } else if ("getAudiosFromDevice".equals(action)) {
            actionListener.getAudiosFromDevice(callbackName);
        } else if ("downLoadAndShare".equals(action)) {
            DownloadAndShare downloadAndShare = gson.fromJson(parameters, DownloadAndShare.class);
            if (downloadAndShare != null) {
                actionListener.downloadAndShare(callbackName, downloadAndShare);
            }
        } else if ("cancelDownLoad".equals(action)) {
            CancelDownLoad cancelDownLoad = gson.fromJson(parameters, CancelDownLoad.class);
            if (cancelDownLoad != null) {
                actionListener.cancelDownLoad(cancelDownLoad.getId());
            }
        }

        // Every path except getAppInfo and a debounced jumpToLogin reaches super.handleMessage
        // with the original message, including actions already handled above.
        if (baseController != null) {
            baseController.start();
        } else {
            super.handleMessage(message);
        }

    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * Also assigns the inherited mWebView, so it and the plugin WebView are the same view.
     */
    public void setPluginWebView(WebView pluginWebView) {
        this.pluginWebView = pluginWebView;
        this.mWebView = pluginWebView;
    }
}
