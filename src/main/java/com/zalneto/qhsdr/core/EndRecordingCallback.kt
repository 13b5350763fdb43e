/*
 * Turns a RecordingEndResponse handler into an (Any) -> Unit listener, so input that fails the
 * safe cast is ignored.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingEndResponse

class EndRecordingCallback(private val callback: (RecordingEndResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? RecordingEndResponse ?: return
        callback(response)
    }
}
