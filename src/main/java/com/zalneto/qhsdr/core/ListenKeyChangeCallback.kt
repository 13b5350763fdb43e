package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.SceneChangeResponse

class ListenKeyChangeCallback(private val callback: (SceneChangeResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Only SceneChangeResponse reaches callback; other payloads are ignored.
        if (p1 is SceneChangeResponse) {
            callback(p1)
        }
    }
}
