/*
 * Forwards SceneChangeResponse values to the typed handler through an is-check, and any other
 * response type is silently ignored.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.SceneChangeResponse

class ListenKeyChangeCallback(private val callback: (SceneChangeResponse) -> Unit) :
    ((Any) -> Unit) {
    override fun invoke(response: Any) {
        if (response is SceneChangeResponse) {
            callback(response)
        }
    }
}
