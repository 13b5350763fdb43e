package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingEndResponse

class EndRecordingCallback(private val callback: (RecordingEndResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Non-matching payloads are silently ignored; callback sees only RecordingEndResponse.
        p1 as? RecordingEndResponse ?: return
        callback(p1)
    }
}
