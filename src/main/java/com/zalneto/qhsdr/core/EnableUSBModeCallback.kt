package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.EnableUSBResponse

class EnableUSBModeCallback(
    private val callback: (EnableUSBResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Other payload types return before logging, so only matching responses are logged.
        p1 as? EnableUSBResponse ?: return

        logD("EnableUSBResponse :$p1")
        callback(p1)
    }
}
