/*
 * Adapts a RecordingPauseResponse handler to the untyped listener signature, so responses of any
 * other type return without a call.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.RecordingPauseResponse

class PauseRecordingCallback(
    private val callback: (RecordingPauseResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? RecordingPauseResponse ?: return
        callback(response)
    }
}
