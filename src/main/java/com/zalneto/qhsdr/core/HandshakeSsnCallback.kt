/*
 * On an SSNResponse, asks ssnCallback for token strings, then builds a token handshake with the
 * agent's writeBlueData and sends it through writeDataCallback.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.SSNResponse

class HandshakeSsnCallback(
    private val ssnCallback: (SSNResponse) -> Array<String>,
    private val agent: BlueAgent
) : ((Any) -> Unit) {
    override fun invoke(data: Any) {
        val response = data as? SSNResponse ?: return
        val list = ssnCallback(response)
        // ssnCallback must return at least one element; with one, the second token becomes empty.
        val first = list[0]
        val second = if (list.size > 1) list[1] else ""
        // If writeDataCallback is null, the safe call skips building the handshake.
        agent.writeDataCallback?.invoke(
            agent.writeBlueData.buildHandshakeWithToken(
                first,
                second
            )
        )
    }
}
