/*
 * Wraps a listener taking Any so that only voice package responses reach the typed callback and
 * all other objects are dropped.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.VoicePackageResponse

internal class BlueAgentRecordingDataListener(private val dataCallback: (VoicePackageResponse) -> Unit) :
    (Any) -> Unit {
    override fun invoke(response: Any) {
        if (response !is VoicePackageResponse) {
            return
        }
        dataCallback(response)
    }
}
