/*
 * Reports a failed resume by calling startStopPause("continue", "1") with no session id.
 */
package com.hc.intelli_easy.webview.activity

internal class ContinueRecordErrorAction(
    private val activity: MyWebActivity
) : (Exception) -> Unit {

    override fun invoke(it: Exception) {
        activity.startStopPause("continue", "1")
    }
}
