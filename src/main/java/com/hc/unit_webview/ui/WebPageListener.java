/*
 * Single callback that the activity implements with an empty body and registers on UnifyWebView.
 */
package com.hc.unit_webview.ui;

public interface WebPageListener {

    void pageError();

}
