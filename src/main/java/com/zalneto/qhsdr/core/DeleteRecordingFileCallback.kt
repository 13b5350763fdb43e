/*
 * Wraps a FileDeleteResponse handler as an (Any) -> Unit listener, so values of any other type
 * return early without a call.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileDeleteResponse

class DeleteRecordingFileCallback(
    private val callback: (FileDeleteResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? FileDeleteResponse ?: return
        callback(response)
    }
}
