/*
 * Reports a stop with status "1" and no session id or file size.
 */
package com.hc.intelli_easy.webview.activity

internal class StopRecordFallbackAction(
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        activity.startStopPause("stop", "1")
    }
}
