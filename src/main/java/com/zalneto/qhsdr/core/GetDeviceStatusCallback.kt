/*
 * Forwards StatusResponse values to the typed handler given to it and drops values of any other
 * type.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.StatusResponse

class GetDeviceStatusCallback(
    private val callback: (StatusResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? StatusResponse ?: return
        callback(response)
    }
}
