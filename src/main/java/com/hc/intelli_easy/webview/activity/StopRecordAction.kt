/*
 * Forwards a finished recording's sessionId and fileSize to startStopPause with action "stop" and
 * status "0".
 */
package com.hc.intelli_easy.webview.activity

internal class StopRecordAction(
    private val activity: MyWebActivity
) : (String, String) -> Unit {

    override fun invoke(sessionId: String, fileSize: String) {
        activity.startStopPause("stop", "0", sessionId, fileSize)
    }
}
