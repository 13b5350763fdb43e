/*
 * Each invocation makes the fragment's web view handler load, using the fragment's current
 * context.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class LoadWebViewUrlAction(
    private val fragment: WebFragment
) : () -> Unit {
    override fun invoke() {
        fragment.webViewHandler.loadUrl(fragment.requireContext())
    }
}
