package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingPauseResponse

class PauseRecordingCallback(
    private val callback: (RecordingPauseResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Non-matching payloads return early; callback is not invoked.
        p1 as? RecordingPauseResponse ?: return
        callback(p1)
    }
}
