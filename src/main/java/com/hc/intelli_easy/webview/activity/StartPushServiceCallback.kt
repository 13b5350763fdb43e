/*
 * Passes the received string into the page function callbackName without quotes, then has the
 * activity upload the register id.
 */
package com.hc.intelli_easy.webview.activity

internal class StartPushServiceCallback(
    private val callbackName: String,
    private val activity: MyWebActivity
) : (String) -> Unit {

    override fun invoke(it: String) {
        activity.binding.webView.evaluateJavascript("$callbackName($it)", null)
        activity.uploadRegisterId()
    }
}
