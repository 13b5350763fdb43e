package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.VoicePackageResponse

class RequestRealTimeAudioStreamCallback(
    private val callback: (ByteArray) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Only the data bytes are forwarded, not the response object.
        p1 as? VoicePackageResponse ?: return
        callback(p1.data)
    }
}
