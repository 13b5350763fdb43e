/*
 * Turns a RecordingResumeResponse handler into an untyped listener, so any other response type
 * returns early without a call.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingResumeResponse

class ResumeRecordingCallback(
    private val callback: (RecordingResumeResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? RecordingResumeResponse ?: return
        callback(response)
    }
}
