/*
 * Declares an empty class with no fields or methods.
 */
package com.hc.unit_webview.net.retrofit;

public class JSBean {
}
