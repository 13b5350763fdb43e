/*
 * Passes a received string to a named JavaScript function in the fragment's web view, then uploads
 * the register id; it does nothing once the fragment is detached.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class StartPushServiceCallback(
    private val fragment: WebFragment,
    private val callbackName: String
) : (String) -> Unit {
    override fun invoke(data: String) {
        if (!fragment.isAdded) {
            return
        }
        // The data is spliced in unquoted, e.g. onPush with {"a":1} gives onPush({"a":1}), so it
        // must already be a valid JavaScript argument.
        val jsCode = "$callbackName($data)"
        fragment.binding.webView.evaluateJavascript(jsCode) { }
        fragment.uploadRegisterId()
    }
}
