/*
 * Hosts a UnifyWebView screen that loads a URL from its launching Intent and runs JavaScript that
 * arrives as EventBus messages. It also tells the page when the app moves between foreground and
 * background. It registers with EventBus in onCreate and unregisters in onDestroy, after
 * destroying the WebView. Back presses step back through page history before closing, and extra
 * full-size views can be added to placeLayout.
 */
package com.hc.unit_webview.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.hc.unit_webview.EventBus.MessageEvent;
import com.hc.unit_webview.R;
import com.hc.unit_webview.util.LogUtil;
import com.hc.unit_webview.webview.callJSMessage.CallJsFunctionUtils;
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UnifyWebViewActivity extends AppCompatActivity implements WebPageListener {


    public UnifyWebView webView;

    public RelativeLayout placeLayout;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_unify_webview);
        webView = findViewById(R.id.webview);
        placeLayout = findViewById(R.id.place_layout);

        // Set before any load so that page callbacks for the first URL reach this activity.
        webView.setPageListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            // Only when this flag is true does this method load anything.
            boolean thirdPartyURL = intent.getBooleanExtra("thirdPartyURL", false);
            if (thirdPartyURL) {
                String url = intent.getStringExtra("url");
                // The same URL goes first to JSHookAop.loadUrl and then to the view's own loadUrl;
                // a missing url extra passes null to both.
                JSHookAop.loadUrl(webView, url);
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed before unregistering; both steps run in one main-thread call, so no MAIN-mode
        // event can reach the destroyed view in between.
        if (webView != null){
            webView.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        LogUtil.log("收到消息: " + event.getMessage());
        webView.evaluateJavascript(event.getMessage(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // JavaScript函数执行完毕后的回调
            }
        });
    }


    @Override
    public void pageError() {

    }

    /**
     * Each call adds another child at match-parent width and height; nothing here removes them.
     */
    public void addViewToPlaceLayout(View view) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        placeLayout.addView(view, layoutParams);
    }


    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens of this app, whenever the
        // process reports foreground importance.
        if (isAppOnForeground()) {
            // 应用程序在前台
            onAppForeground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isAppOnForeground()) {
            // 应用程序在后台
            onAppBackground();
        }
    }

    /**
     * Finds the running process named after this package and reports whether its importance is
     * FOREGROUND; a null list or no match gives false.
     */
    public final boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.equals(getPackageName())) {
                    return processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    private void onAppBackground() {
        LogUtil.log("WebViewActivity: 应用进入后台");
        CallJsFunctionUtils.enterBackground();
    }


    private void onAppForeground() {
        LogUtil.log("WebViewActivity: 应用回到前台");
        CallJsFunctionUtils.enterForeground();
    }


}
