package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileClearResponse

class ClearAllRecordingsCallback(
    private val callback: (FileClearResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Payloads of any other type are dropped without calling callback.
        p1 as? FileClearResponse ?: return
        callback(p1)
    }
}
