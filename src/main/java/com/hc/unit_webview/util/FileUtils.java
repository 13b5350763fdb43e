/*
 * Holds the app-specific external Download directory path, ending in a separator so that file
 * names can be appended. It is computed when the class loads, so GlobalConfig.setApplication must
 * run first.
 */
package com.hc.unit_webview.util;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * 下载文件存放目录（应用专属外部存储下的 Download 目录）
     */
    public static String DOWNLOAD_DIR = GlobalConfig.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;

}
