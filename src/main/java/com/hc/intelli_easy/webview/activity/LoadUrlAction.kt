/*
 * When invoked, has the activity's webViewHandler load its URL into that activity.
 */
package com.hc.intelli_easy.webview.activity

internal class LoadUrlAction(
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        activity.webViewHandler.loadUrl(activity)
    }
}
