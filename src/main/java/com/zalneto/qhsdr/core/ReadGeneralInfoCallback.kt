package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralInfoResponse

class ReadGeneralInfoCallback(
    private val callback: (GeneralInfoResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Anything other than GeneralInfoResponse is dropped without a callback.
        p1 as? GeneralInfoResponse ?: return
        callback(p1)
    }
}
