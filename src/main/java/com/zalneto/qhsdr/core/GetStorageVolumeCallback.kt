package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.SystemSpaceResponse

class GetStorageVolumeCallback(private val callback: (SystemSpaceResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Other payload types return early without invoking callback.
        p1 as? SystemSpaceResponse ?: return
        callback(p1)
    }
}
