/*
 * Wraps a GeneralInfoResponse handler as an (Any) -> Unit listener, and values that fail the safe
 * cast are dropped.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.GeneralInfoResponse

class ReadGeneralInfoCallback(
    private val callback: (GeneralInfoResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? GeneralInfoResponse ?: return
        callback(response)
    }
}
