package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.StatusResponse

class GetDeviceStatusCallback(
    private val callback: (StatusResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Any payload that is not a StatusResponse is dropped here.
        p1 as? StatusResponse ?: return
        callback(p1)
    }
}
