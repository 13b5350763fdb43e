/*
 * Shows a non-cancelable dialog that sends the user to this app's system settings page. A static
 * flag keeps only one such dialog open at a time. Both buttons report the click to the analytics
 * auto-track helper.
 */
package com.hc.unit_webview.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

public class PermissionUtils {

    // 标记避免重复弹窗
    public static volatile boolean dialogShowing = false;

    /**
     * 显示引导至应用设置页面的对话框
     *
     * @param activity 当前活动窗口，用于显示对话框和启动设置页面
     * @param message  对话框显示的消息内容
     */
    public static void showPermissionDialog(Activity activity, String message) {
        // Any call made while the flag is set returns without showing anything.
        if (dialogShowing) return;

        // setCancelable(false) means back presses and outside taps do not close it, so only the
        // buttons end it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("权限提示")
                .setMessage(message)
                .setPositiveButton("去设置", (di, which) -> {
                    // 跳转到应用设置页面
                    openAppSettings(activity);
                    SensorsDataAutoTrackHelper.trackDialog(di, which);
                })
                .setNegativeButton("取消", (di, which) -> {
                    di.dismiss();
                    SensorsDataAutoTrackHelper.trackDialog(di, which);
                })
                .setCancelable(false)
                .create();

        // AlertDialog closes itself after either button, and the dismiss listener clears the flag
        // whenever the dialog goes away; the flag is set before show().
        dialog.setOnDismissListener(d -> dialogShowing = false);
        dialogShowing = true;
        dialog.show();
    }

    /**
     * 打开应用详情设置页面
     *
     * @param context 上下文，用于启动设置活动
     */
    public static void openAppSettings(Context context) {
        // 创建一个新的Intent来打开应用详情设置
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // 设置Intent的数据为包的URI，用于指定要打开详情的应用
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // 通过上下文启动活动
        context.startActivity(intent);
    }
}
