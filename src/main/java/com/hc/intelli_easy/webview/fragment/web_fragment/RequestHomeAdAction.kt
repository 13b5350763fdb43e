/*
 * On invocation, passes the given home-ad request to the fragment's requestBootstrapHomeAdOnce.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class RequestHomeAdAction(
    private val fragment: WebFragment,
    private val requestHomeAd: () -> Unit
) : () -> Unit {
    override fun invoke() {
        fragment.requestBootstrapHomeAdOnce(requestHomeAd)
    }
}
