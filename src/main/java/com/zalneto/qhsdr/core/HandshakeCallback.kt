/*
 * Wraps a HandshakeResponse handler as an (Any) -> Unit listener, and anything that is not a
 * HandshakeResponse is dropped.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.HandshakeResponse

class HandshakeCallback(
    private val handshakeCallback: (HandshakeResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? HandshakeResponse ?: return

        handshakeCallback(response)
    }
}
