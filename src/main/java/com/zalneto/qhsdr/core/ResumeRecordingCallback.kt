package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingResumeResponse

class ResumeRecordingCallback(
    private val callback: (RecordingResumeResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Other payload types return early without calling callback.
        p1 as? RecordingResumeResponse ?: return
        callback(p1)
    }
}
