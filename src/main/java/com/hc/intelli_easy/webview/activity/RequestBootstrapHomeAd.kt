/*
 * When invoked, it calls the activity's requestBootstrapHomeAdOnce.
 */
package com.hc.intelli_easy.webview.activity

internal class RequestBootstrapHomeAd(private val activity: MyWebActivity) : () -> Unit {
    override fun invoke() {
        activity.requestBootstrapHomeAdOnce()
    }
}
