/*
 * FlutterBoost container activity that, when created, locks the screen to portrait, makes the
 * status and navigation bars transparent with light-style bar appearance, and registers an
 * EventBus subscriber. Each instance registers its own subscriber, so one posted OpenNewWeb event
 * finishes every such activity that is still running. The activity also forwards activity results
 * and permission results to an optional BridgeActivityResultCallback supplied from outside. The
 * subscriber is created after super.onCreate and is removed in onDestroy, so events reach the
 * activity only while it is alive.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ScreenUtils;
import com.hc.intelli_easy.utils.BridgeActivityResultCallback;
import com.hc.intelli_easy.utils.SpUtil;
import com.hc.intelli_easy.webview.bean.OpenNewWeb;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CustomFlutterBoostActivity extends FlutterBoostActivity {
    private static final String TAG = "StatusBarDebug";

    /**
     * Only one callback is held at a time: setActivityResultCallback replaces it, and null turns
     * forwarding off.
     */
    @Nullable
    private BridgeActivityResultCallback activityResultCallback;
    /**
     * Stays null until onCreate runs and is set back to null once onDestroy unregisters it.
     */
    private OpenNewWebSubscriber eventSubscriber;  // 实例变量，在Activity销毁前可用

    // 内部静态类处理 EventBus 事件，避免内存泄漏
    public static class OpenNewWebSubscriber {
        /**
         * The bus keeps a strong reference to the subscriber, so the activity is held only weakly;
         * get() returns null once the activity has been collected.
         */
        private final WeakReference<CustomFlutterBoostActivity> activityRef;

        public OpenNewWebSubscriber(CustomFlutterBoostActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Delivered on the main thread, so finish() runs on the UI thread whichever thread posted
         * the event.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void openNewChat(OpenNewWeb openNewWeb) {
            CustomFlutterBoostActivity activity = activityRef.get();
            // Events that arrive after the activity started finishing, or after it was destroyed,
            // are dropped.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.handleOpenNewWeb(openNewWeb);
            }
        }
    }

    // 处理 OpenNewWeb 事件的具体逻辑
    private void handleOpenNewWeb(OpenNewWeb openNewWeb) {
        Log.e("AAAAAAAAAAAAAAAAA", "openNewChat: " + openNewWeb);
        
        // Checked again here so that a call arriving while the activity is already closing does
        // not request finish twice.
        if (!isFinishing() && !isDestroyed()) {
            Log.e("AAAAAAAAAAAAAAAAAA", "openNewChat: finish Flutter container");
            finish();
        }
    }

    /**
     * From API 30 the window content is laid out behind the bars, and the appearance flags are set
     * through the insets controller. Below 30 the legacy setSystemUiVisibility flags produce the
     * same full-screen layout with transparent bars.
     */
    private void setStatusBar() {
        int sdkVersion = Build.VERSION.SDK_INT;
        Log.d(TAG, "setStatusBar called, SDK: " + sdkVersion);

        if (sdkVersion >= Build.VERSION_CODES.R) {
            // Android 11+ 状态栏透明
            getWindow().setDecorFitsSystemWindows(false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // Passing the same constant as both value and mask turns on only that appearance bit
            // and leaves the other bits as they were.
            getWindow().getInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            );
            if (sdkVersion >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarContrastEnforced(false);  // 确保透明导航栏
                getWindow().getInsetsController().setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                );
            }
            Log.d(TAG, "Android 11+ status bar style set with WindowInsetsController");
        } else {
            // Android 5.0-10
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            // LIGHT_STATUS_BAR exists from API 23 and LIGHT_NAVIGATION_BAR from API 26. For
            // example, SDK 24 gets LIGHT_STATUS_BAR, LAYOUT_FULLSCREEN, LAYOUT_HIDE_NAVIGATION and
            // LAYOUT_STABLE, but no light navigation flag.
            int uiFlags = sdkVersion >= Build.VERSION_CODES.M
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (sdkVersion >= Build.VERSION_CODES.O) {
                uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            Log.d(TAG, "Android 5.0-10 status bar style set with setSystemUiVisibility");
        }
    }

    @Nullable
    public BridgeActivityResultCallback getActivityResultCallback() {
        return this.activityResultCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // super runs first so FlutterBoost's own result handling happens before the external
        // callback sees the result.
        super.onActivityResult(requestCode, resultCode, intent);
        BridgeActivityResultCallback bridgeActivityResultCallback = this.activityResultCallback;
        if (bridgeActivityResultCallback != null) {
            bridgeActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        
        Log.d(TAG, "CustomFlutterBoostActivity onCreate");
        
        // Both branches request portrait. The ScreenUtils path is taken only after the agreement
        // flag in SpUtil is true, and a missing key counts as false.
        if (SpUtil.INSTANCE.getBoolean("user_agreement_agreed", false)) {
            ScreenUtils.setPortrait(this);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setStatusBar();
        
        // 创建事件订阅者并注册
        eventSubscriber = new OpenNewWebSubscriber(this);
        // Registered once per instance. onDestroy must unregister it, or the bus keeps the
        // subscriber for the life of the process.
        EventBus.getDefault().register(eventSubscriber);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // 在Activity销毁时取消 EventBus 注册
        if (eventSubscriber != null && EventBus.getDefault().isRegistered(eventSubscriber)) {
            EventBus.getDefault().unregister(eventSubscriber);
            eventSubscriber = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // Same order as onActivityResult: the base class handles the result first, then the
        // optional callback receives it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BridgeActivityResultCallback bridgeActivityResultCallback = this.activityResultCallback;
        if (bridgeActivityResultCallback != null) {
            bridgeActivityResultCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setActivityResultCallback(@Nullable BridgeActivityResultCallback bridgeActivityResultCallback) {
        this.activityResultCallback = bridgeActivityResultCallback;
    }
}
