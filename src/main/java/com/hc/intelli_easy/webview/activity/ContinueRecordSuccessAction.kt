/*
 * When a resume succeeds, sends "continue", status "0" and the response's sessionId as a string to
 * the activity's startStopPause.
 */
package com.hc.intelli_easy.webview.activity

import com.zalneto.qhsdr.model.response.RecordingResumeResponse

internal class ContinueRecordSuccessAction(
    private val activity: MyWebActivity
) : (RecordingResumeResponse) -> Unit {

    override fun invoke(it: RecordingResumeResponse) {
        activity.startStopPause("continue", "0", it.sessionId.toString())
    }
}
