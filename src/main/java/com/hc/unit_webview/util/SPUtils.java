/*
 * Holds one static SharedPreferences instance, opened in private mode from the application
 * context.
 */
package com.hc.unit_webview.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 对 SharedPreferences 的初始化进行了封装
 */

public class SPUtils {

    public static SharedPreferences preferences;

    /**
     * 默认 SharedPreferences 文件名
     */
    public static void initDefault(Context context) {
        initNamed(context, "app_shared_prefs");
    }

    /**
     * 具名 SharedPreferences
     */
    public static void initNamed(Context context, String name) {
        // Only the first init call takes effect: later calls, even with another name, keep the
        // file that is already open.
        if (preferences == null) {
            synchronized (SPUtils.class) {
                if (preferences == null) {
                    Context app = context.getApplicationContext();
                    preferences = app.getSharedPreferences(name, Context.MODE_PRIVATE);
                }
            }
        }
    }

    /**
     * Declares no methods.
     */
    public interface BundleSaver {
    }

}
