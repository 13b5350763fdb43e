/*
 * Passes each EnableUSBResponse to a typed handler after a debug log of it; other types return
 * before anything is logged.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.EnableUSBResponse

class EnableUSBModeCallback(
    private val callback: (EnableUSBResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? EnableUSBResponse ?: return

        logD("EnableUSBResponse :$response")
        callback(response)
    }
}
