/*
 * Shows a short toast centered on screen, using the application stored in GlobalConfig. Nothing is
 * shown when that application is not yet set or when the message is null or empty.
 */
package com.hc.unit_webview.util;

import android.app.Application;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static void showToast(String msg) {
        Application instance = GlobalConfig.getApplication();
        if (instance != null) {
            if (!TextUtils.isEmpty(msg)) {
                Toast toast = Toast.makeText(instance, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setText(msg);
                toast.show();
            }
        }
    }

}
