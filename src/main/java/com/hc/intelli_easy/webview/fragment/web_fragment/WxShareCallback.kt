/*
 * Reports the Wx share outcome to the page and then stops listening. Each outcome first
 * unregisters this listener from ShareCallbackDispatcher, then calls the named JavaScript function
 * with an object literal whose code is "1" for success, "-1" for cancel and "0" for failure. The
 * failure's errCode and errMsg are not passed to the page.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.hc.intelli_easy.utils.ShareCallbackDispatcher

class WxShareCallback(
    private val fragment: WebFragment,
    private val callbackName: String?
) : ShareCallbackDispatcher.WxShareListener {

    override fun onSuccess() {
        finish()
        fragment.binding.webView.evaluateJavascript("$callbackName({'code':'1'})") { }
    }

    override fun onCancel() {
        finish()
        fragment.binding.webView.evaluateJavascript("$callbackName({'code':'-1'})") { }
    }

    override fun onFail(errCode: Int, errMsg: String) {
        finish()
        fragment.binding.webView.evaluateJavascript("$callbackName({'code':'0'})") { }
    }

    private fun finish() {
        ShareCallbackDispatcher.unregisterWxShareListener(this)
    }
}
