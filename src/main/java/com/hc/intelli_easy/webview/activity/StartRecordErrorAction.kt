/*
 * When invoked, calls the web activity's startStopPause with "start" and "1".
 */
package com.hc.intelli_easy.webview.activity

internal class StartRecordErrorAction(
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        activity.startStopPause("start", "1")
    }
}
