/*
 * Passes only the first file status response to the callback, gated by a boolean kept in a shared
 * Ref.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

internal class BlueAgentRecordingStatusListener(private val isFirst: Ref.BooleanRef, private val statusCallback: (FileStatusResponse) -> Unit) : (Any) -> Unit {
    override fun invoke(response: Any) {
        if (response !is FileStatusResponse || !isFirst.element) {
            return
        }

        // The flag is cleared before calling back, so later status responses are dropped until a
        // holder of the Ref sets it to true again.
        isFirst.element = false
        statusCallback(response)
    }
}
