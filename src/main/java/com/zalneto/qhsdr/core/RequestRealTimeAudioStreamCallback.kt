/*
 * Unwraps a VoicePackageResponse and passes only its data byte array to the handler; responses of
 * other types are dropped.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.VoicePackageResponse

class RequestRealTimeAudioStreamCallback(
    private val callback: (ByteArray) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? VoicePackageResponse ?: return
        callback(response.data)
    }
}
