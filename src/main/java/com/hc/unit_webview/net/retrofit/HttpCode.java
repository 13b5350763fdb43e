/*
 * Holds the response code string that BaseObserver treats as an expired token.
 */
package com.hc.unit_webview.net.retrofit;

public class HttpCode {

    public static final String TOKEN_NOT_VAILD = "401";
}
