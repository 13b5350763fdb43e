/*
 * Reports a failed audio fetch to the web page with a fixed code "1" payload. The exception itself
 * is ignored.
 */
package com.hc.intelli_easy.webview.activity

internal class GetAudiosFromDeviceError(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        val js = """$callbackName('{"code":"1"}')"""
        activity.binding.webView.evaluateJavascript(js) { }
    }
}
