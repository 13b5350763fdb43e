/*
 * Builds a host:port string from the JVM http.proxyHost and http.proxyPort system properties. It
 * returns an empty string when either property is missing or the port is not a number.
 */
package com.hc.intelli_easy.utils;

import android.text.TextUtils;

public class ProxyUtil {

    private static String formatProxy(String ip, int port) {
        return ip + ":" + port;
    }

    public static String getProxyFromSystemProperty() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");

        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            return "";
        }

        try {
            int nPort = Integer.parseInt(port);
            // A port that parses but is zero or negative, such as "-1", falls through to the empty
            // result.
            if (nPort > 0) {
                return formatProxy(host, nPort);
            }
        } catch (NumberFormatException e) {
           e.printStackTrace();
        }

        return "";
    }
}
