/*
 * When a pause succeeds, sends "pause", status "0" and the response's sessionId as a string to
 * startStopPause.
 */
package com.hc.intelli_easy.webview.activity

import com.zalneto.qhsdr.model.response.RecordingPauseResponse

internal class PauseRecordSuccessAction(
    private val activity: MyWebActivity
) : (RecordingPauseResponse) -> Unit {

    override fun invoke(it: RecordingPauseResponse) {
        activity.startStopPause("pause", "0", it.sessionId.toString())
    }
}
