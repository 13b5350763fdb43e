/*
 * Pairs a result string with a data value of any type T.
 */
package com.hc.unit_webview.webview.handleMessage.params;

public class BaseCallbackPara<T> {
    public String result;
    public T data;
}
