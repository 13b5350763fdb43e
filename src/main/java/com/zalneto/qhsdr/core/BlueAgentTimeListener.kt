/*
 * Typed listener over Any that forwards time responses to the callback and ignores anything else.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.TimeResponse

internal class BlueAgentTimeListener(private val callback: (TimeResponse) -> Unit) : (Any) -> Unit {
    override fun invoke(response: Any) {
        if (response !is TimeResponse) {
            return
        }
        callback(response)
    }
}
