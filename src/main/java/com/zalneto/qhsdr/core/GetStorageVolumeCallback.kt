/*
 * Adapts a SystemSpaceResponse handler to the untyped listener signature, and responses of any
 * other type return early unhandled.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.SystemSpaceResponse

class GetStorageVolumeCallback(private val callback: (SystemSpaceResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? SystemSpaceResponse ?: return
        callback(response)
    }
}
