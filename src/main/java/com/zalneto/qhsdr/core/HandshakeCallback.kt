package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.HandshakeResponse

class HandshakeCallback(
    private val handshakeCallback: (HandshakeResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(p1: Any) {
        // Other payload types return before handshakeCallback is called.
        p1 as? HandshakeResponse ?: return

        handshakeCallback(p1)
    }
}
