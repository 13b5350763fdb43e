/*
 * Sends Logger output only when a static switch is on; formatted messages go out at info level and
 * plain ones at debug level.
 */
package com.hc.unit_webview.util;

import com.orhanobut.logger.Logger;

public class LogUtil {

    /**
     * False by default, so nothing is logged until it is set to true.
     */
    public static boolean enabled;

    // 带格式占位符的日志
    public static void logFormat(String format, Object... arguments) {
        if (enabled) {
            Logger.i(format, arguments);
        }
    }

    public static void log(String message) {
        if (enabled) {
            Logger.d(message);
        }
    }
}
