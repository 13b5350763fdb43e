/*
 * Extends the jsbridge BridgeWebView with app-wide settings, page lifecycle reporting, a load
 * timeout, jumps to external apps, storage prompt handling, and a bridge from JavaScript to
 * Android Handlers. Every constructor ends in initWebView, which arms the timeout, configures
 * settings, appends the app version to the user agent, and installs a BridgeWebViewClient subclass
 * and a WebChromeClient whose callbacks forward to the WebPageListener given to setPageListener.
 * timeoutRunnable, isErrorFinish and isHasWaitLoad are shared by those callbacks and by
 * dismissNativeLoading and sendLoadCallback. A timeout or load error marks the load as failed for
 * the next pageFinish report. JavaScript handler calls are repackaged as BridgeMessageBean
 * messages on a Handler the caller supplies.
 */
package com.hc.intelli_easy.webview.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.hc.intelli_easy.R;
import com.hc.intelli_easy.network.NetworkConfig;
import com.hc.intelli_easy.utils.WebViewNetworkMonitor;
import com.hc.intelli_easy.webview.bean.BridgeMessageBean;
import com.hc.intelli_easy.webview.global.WebPageListener;
import com.hc.intelli_easy.webview.storage.StoragePromptBridge;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.List;

public  class MyBridgeWebView extends BridgeWebView {
    /**
     * Holds the constructor's context, which is used to start activities, build dialogs, reach the
     * input method service and read package info; onPermissionRequest casts it to Activity.
     */
    private Context mContext;
    /**
     * Null until setPageListener is called; every callback checks it before forwarding.
     */
    private WebPageListener mPageListener;
    /**
     * Created once by initTime and reused; posting it again after removeCallbacks restarts the
     * countdown from zero.
     */
    private Runnable timeoutRunnable;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * timeout fires on that thread.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Set by the timeout or by onReceivedError, cleared on each onPageStarted, and passed as the
     * third argument of pageFinish.
     */
    private boolean isErrorFinish = false;

    /** WebView 渲染进程被系统回收，此后该 WebView 不可再用。 */
    private boolean rendererCrashed = false;

    private static final int TIMEOUT_MS = 15000;   // 页面加载超时时间
    private static final String LOG_TAG = "WebViewNet";

    /**
     * Only ever set to true; nothing in this class resets it.
     */
    public boolean isRendererCrashed() { return rendererCrashed; }

    /**
     * When true, onPageFinished reports nothing and onPageStarted does not restart the timer,
     * leaving those steps to dismissNativeLoading and sendLoadCallback.
     */
    private boolean isHasWaitLoad;
    public void setIsHasWaitLoad(boolean isHasWaitLoad) {
        this.isHasWaitLoad = isHasWaitLoad;

    }
    public MyBridgeWebView(Context context) {
        super(context);
        this.mContext=context;

        initWebView();
    }
    /**
     * Arms the first timeout as soon as the view is built, before any URL loads; if nothing
     * cancels or restarts it within TIMEOUT_MS, the listener gets pageError.
     */
    private void initTime() {
        //超时处理
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The failure flag is set before notifying, so any later pageFinish reports
                // isErrorFinish as true.
                isErrorFinish=true;
                if (mPageListener!=null)mPageListener.pageError();

            }
        };
        timeoutHandler.postDelayed(timeoutRunnable,TIMEOUT_MS);

    }
    /**
     * Reports a finish manually for wait-load mode: it cancels the timer and calls pageFinish with
     * a null view and url, passing whether a timeout or error already fired.
     */
    public void dismissNativeLoading(){
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        if (mPageListener!=null)mPageListener.pageFinish(null,null,isErrorFinish);
    }
    public MyBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext=context;
        initWebView();
    }

    public MyBridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext=context;
        initWebView();
    }

    @Nullable
    @Override
    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    private WebChromeClient webChromeClient;

    /**
     * Runs from every constructor after mContext is set, because resolveAppVersionNameForUa reads
     * the version through it.
     */
    private void initWebView(){
        initTime();
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setUseWideViewPort(true); //将图片调整到适合WebView的大小
        // 在默认 UA 末尾追加 App 版本号，供 H5 通过 UA 解析
        getSettings().setUserAgentString(getSettings().getUserAgentString()
                + " HC_IntelliEasy appVersion/" + resolveAppVersionNameForUa(mContext));
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowUniversalAccessFromFileURLs(true);
        getSettings().setDomStorageEnabled(true);  // 允许DOM存储
        getSettings().setDatabaseEnabled(true);    // 允许数据库存储
        getSettings().setGeolocationEnabled(true);
        // The page-event overrides call super first, so the library's own handling runs before the
        // listener is told.
        setWebViewClient(new BridgeWebViewClient(this){
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // In wait-load mode the finish is ignored entirely, timer included, so
                // dismissNativeLoading must report it later.
                if (isHasWaitLoad)  return;
                if (timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                Log.i(LOG_TAG, "[Page] pageFinish url=" + s
                        + " isErrorFinish=" + isErrorFinish
                        + " online=" + WebViewNetworkMonitor.INSTANCE.isOnline());
                if(mPageListener!=null)mPageListener.pageFinish(webView, s,isErrorFinish);
            }

            @Override
            public void onPageStarted(WebView webView, String s,Bitmap bitmap) {
                super.onPageStarted(webView, s,bitmap);
                // Each new page clears the error flag and, outside wait-load mode, restarts the
                // full 15-second countdown.
                isErrorFinish=false;
                if (timeoutRunnable != null&&!isHasWaitLoad) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
                }
                Log.i(LOG_TAG, "[Page] pageStart url=" + s
                        + " online=" + WebViewNetworkMonitor.INSTANCE.isOnline());
                if(mPageListener!=null)mPageListener.pageStart(webView, s);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                //处理错误页面
                if (timeoutRunnable != null) { timeoutHandler.removeCallbacks(timeoutRunnable); }
                // A failed load cancels the timer and is reported as failed in the following
                // pageFinish, whether or not the filter below notifies the listener.
                isErrorFinish=true;

                Log.e(LOG_TAG, "[Error] onReceivedError code=" + errorCode
                        + " desc=" + description
                        + " failingUrl=" + failingUrl
                        + " online=" + WebViewNetworkMonitor.INSTANCE.isOnline());
                String url = "baiduboxapp";  //百度搜索中的H5
                // Errors whose failing URL contains that marker still set isErrorFinish but do not
                // trigger pageError.
                if (mPageListener != null && !failingUrl.contains(url)) {
                    mPageListener.pageError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP errors, for the main frame or for sub-resources, are only logged; they
                // neither set isErrorFinish nor notify the listener.
                super.onReceivedHttpError(view, request, errorResponse);
                Log.w(LOG_TAG, "[Error] onReceivedHttpError main=" + request.isForMainFrame()
                        + " status=" + errorResponse.getStatusCode()
                        + " url=" + request.getUrl());
            }
            @SuppressLint("WebViewClientOnReceivedSslError")
            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){
                // super is not called and nothing proceeds, so every certificate error stops that
                // load and this method notifies no listener.
                handler.cancel();// 证书校验失败时中止加载
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // 渲染进程被系统回收，WebView 进入不可用状态：
                // 标记 rendererCrashed、记录诊断、通知外层。
                rendererCrashed = true;
                // didCrash tells a crash apart from the system killing the renderer; both cases
                // are handled the same way here.
                Log.e(LOG_TAG, "[Fatal] renderer process gone! didCrash=" + detail.didCrash()
                        + " url=" + view.getUrl());
                WebViewNetworkMonitor.INSTANCE.logDiagnostics("renderer_gone");
                //区分错误，处理出错页面
                if(mPageListener!=null)mPageListener.pageError();
                // 返回 true：我们自己处理了，系统不要再 crash 宿主进程
                return true;
            }

            // URLs with the alipay or weixin schemes are always consumed by returning true,
            // whether or not the target app opened. Any other URL goes to the listener first, and
            // the jsbridge client decides only when the listener declines.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //处理微信、支付宝的跳转
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        // startActivity throws when no installed app handles the scheme; the catch
                        // turns that into a dialog that offers to open the download page in a
                        // browser.
                        mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.alipay_not_found))
                                .setPositiveButton(mContext.getString(R.string.install_now), new DialogInterface.OnClickListener() {
                                    @SensorsDataInstrumented
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        mContext.startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                // Dialog button clicks are reported to the Sensors Data analytics
                                // library.
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);}
                                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
                    }
                    return true;
                } else if (url.startsWith("weixin:") || url.startsWith("weixins")){
                    try {
                        // Same handling as the alipay branch: a failed start shows a dialog that
                        // offers the download page.
                        mContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.wechat_not_found))
                                .setPositiveButton(mContext.getString(R.string.install_now), new DialogInterface.OnClickListener() {
                                    @SensorsDataInstrumented
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://weixin.qq.com/");
                                        mContext.startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);}
                                }).setNegativeButton(mContext.getString(R.string.cancel), null).show();
                    }
                    return true;
                }

                // A true from the listener stops the WebView from loading the URL itself.
                return mPageListener!=null&&mPageListener.shouldOverrideUrlLoading(view,url)?true:super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The client is also kept in webChromeClient so that getWebChromeClient can return it.
        setWebChromeClient(webChromeClient=new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                if(mPageListener!=null)mPageListener.pageTitle(webView, s);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true means the app takes over filePathCallback, which
                // chooseFileCallback receives along with the chooser parameters.
                if (chooseFileCallback!=null)chooseFileCallback.chooseFile(webView,filePathCallback,fileChooserParams);
                return true;
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress values run from 0 to 100 and are forwarded unchanged.
                if(mPageListener!=null)mPageListener.pageProgress(view, newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Every console line from the page is logged at error level under this tag.
                Log.e("MyBridgeWebView", "onConsoleMessage: "+consoleMessage.message() );
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (StoragePromptBridge.isStoragePrompt(message)) {
                    // Prefers the constructor context and falls back to the view's context;
                    // StoragePromptBridge reduces either one to the application context.
                    Context app = mContext != null ? mContext : view.getContext();
                    String ret = StoragePromptBridge.handlePromptMessage(app, message, defaultValue);
                    result.confirm(ret);
                    return true;
                }
                // Other prompts keep the default WebView behavior.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            //权限请求回调：只授予本应用自己的页面，其余页面拒绝
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @TargetApi(21)
                    @Override
                    public void run() {
                        // The decision runs on the Activity's UI thread. A file: origin, or an
                        // origin whose host matches a configured H5 host, receives every requested
                        // resource; any other origin is denied.
                        if (isOwnPage(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        // setDefaultHandler receives bridge calls that name no registered handler.
        setDefaultHandler(new DefaultHandler());

        getSettings().setMediaPlaybackRequiresUserGesture(false);  // 允许自动播放媒体
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//SDK21及以上混合内容兼容模式
    }
    /**
     * Public and null by default; the host sets it before a page opens a file input.
     */
    public ChooseFileCallback chooseFileCallback=null;

    /** The app's own pages: the offline package's file:// pages and the H5 hosts that NetworkConfig names. */
    private static boolean isOwnPage(Uri origin) {
        // Hosts are compared exactly, with scheme and port ignored: an origin on the same host
        // with another scheme or port matches, and a subdomain does not.
        if (origin == null) return false;
        if ("file".equals(origin.getScheme())) return true;
        String host = origin.getHost();
        return host != null && (host.equals(Uri.parse(NetworkConfig.INSTANCE.getBaseH5Url()).getHost())
                || host.equals(Uri.parse(NetworkConfig.INSTANCE.getBaseRecordH5Url()).getHost()));
    }

    /** 读取 versionName 用于 UA 拼接；取不到时返回空字符串。 */
    private static String resolveAppVersionNameForUa(Context ctx) {
        // Returns "" for a null context, a missing versionName or NameNotFoundException; the
        // user-agent suffix then ends at "appVersion/" with nothing after the slash.
        if (ctx == null) return "";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Detaches both clients and turns off JavaScript, so page callbacks, prompts and bridge calls
     * no longer reach this class through this view.
     */
    public void clear(){
        setWebChromeClient(null);
        setWebViewClient(null);
        getSettings().setJavaScriptEnabled(false);
        clearFormData();
    }
    /**
     * Hides the keyboard with the focused view's window token, falling back to this view's token
     * when nothing has focus; with a context that is not an Activity, only clearFocus runs.
     */
    public void hideInput() {
        this.clearFocus();
        if (mContext instanceof Activity) {
            View target = ((Activity)mContext).getCurrentFocus();
            if (target != null) {
                InputMethodManager m = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(target.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                InputMethodManager m = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Adapts a bridge handler name to an Android Handler: each JavaScript call becomes one Message
     * whose obj is a BridgeMessageBean holding the name, the raw data and the CallBackFunction the
     * receiver uses to reply. With a null handler the name is still registered, but calls are
     * dropped and nothing replies.
     */
    public void registerHandler(@Nullable String handlerName, @Nullable Handler handler) {
        registerHandler(handlerName, new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    BridgeMessageBean bean=new BridgeMessageBean();
                    bean.handlerName=handlerName;
                    bean.data=data;
                    bean.function=function;
                    msg.obj=bean;
                    handler.sendMessage(msg);
                }
            }
        });
    }
    /**
     * Registers the same adapter for each name in the list; unlike the single-name version, a null
     * handler registers nothing. Each bean's handlerName lets one Handler tell the calls apart.
     */
    public void registerHandlers(List<String> handlerNames, @Nullable Handler handler) {
        if(handler==null)return;
        for (String handlerName:handlerNames){
            registerHandler(handlerName, new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        BridgeMessageBean bean=new BridgeMessageBean();
                        bean.handlerName=handlerName;
                        bean.data=data;
                        bean.function=function;
                        msg.obj=bean;
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * Takes effect for the next callback; a null listener silences all forwarding.
     */
    public void setPageListener(WebPageListener mListener){
        this.mPageListener=mListener;
    }

    /**
     * Implemented by the host to run the file picker for onShowFileChooser.
     */
    public interface ChooseFileCallback{
        void chooseFile(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    }
    /**
     * Restarts the full TIMEOUT_MS countdown without touching isErrorFinish; in wait-load mode
     * this is the only restart, since onPageStarted skips it.
     */
    public void sendLoadCallback(){
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler.postDelayed(timeoutRunnable,TIMEOUT_MS);
        }
    }


}
