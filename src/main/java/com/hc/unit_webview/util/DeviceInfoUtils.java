/*
 * Lazily created singleton that reads device facts: Android ID, brand and model strings, OS
 * release, status bar height, and a px-to-dp conversion. Resources and the content resolver come
 * from the application context kept at construction.
 */
package com.hc.unit_webview.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoUtils {

    public Context appContext;

    public static volatile DeviceInfoUtils instance;

    /**
     * Double-checked locking on the volatile instance; only the first caller's context is used,
     * and later arguments are ignored.
     */
    public static DeviceInfoUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfoUtils.class) {
                if (instance == null) {
                    instance = new DeviceInfoUtils(context);
                }
            }
        }
        return instance;
    }

    public DeviceInfoUtils(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * 获取 Android ID
     */
    public String getAndroidId() {
        // The empty string is returned when the settings lookup throws.
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    /**
     * 获取设备型号
     */
    public String getModel() {
        return Build.MODEL;
    }

    /**
     * 获取完整机型信息（品牌 + 型号）
     */
    public String getBrandModel() {
        return Build.BRAND + " " + Build.MODEL;
    }


    public int getStatusBarHeight() {
        int result = 0;
        // 获取状态栏高度的资源id
        int resourceId = appContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Identifier 0 means the system defines no such dimen, so the method returns 0.
        if (resourceId > 0) {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 获取 Android 系统版本号
     */
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }


    /**
     * 按屏幕密度换算：数值除以 density 后 +0.5 四舍五入。
     */
    public int pxToDp(float px) {
        float density = appContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest: 50 px at density 3 is 16.67 + 0.5,
        // giving 17.
        return (int) (px / density + 0.5F);
    }
}
