/*
 * Adapts a typed FileClearResponse handler to an untyped (Any) -> Unit listener and drops
 * responses of any other type.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileClearResponse

class ClearAllRecordingsCallback(
    private val callback: (FileClearResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? FileClearResponse ?: return
        callback(response)
    }
}
