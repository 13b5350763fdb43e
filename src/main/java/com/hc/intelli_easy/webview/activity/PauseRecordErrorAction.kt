/*
 * Reports a failed pause by calling startStopPause("pause", "1") with no session id.
 */
package com.hc.intelli_easy.webview.activity

internal class PauseRecordErrorAction(
    private val activity: MyWebActivity
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        activity.startStopPause("pause", "1")
    }
}
