/*
 * Process-wide static holder for the Application, read by ToastUtil and FileUtils, plus the
 * archive file name constant.
 */
package com.hc.unit_webview.util;

import android.app.Application;

public class GlobalConfig {

    /**
     * Null until setApplication is called.
     */
    public static Application application;
    // 压缩包名称
    public static final String APP_FILE = "dist.zip";

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        GlobalConfig.application = application;
    }
}
