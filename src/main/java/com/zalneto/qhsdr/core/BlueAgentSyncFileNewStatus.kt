/*
 * Forwards only the first FileStatusResponse to statusCallback. The shared isFirst flag drops
 * every later one, and other result types are ignored.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

class BlueAgentSyncFileNewStatus(
    private val isFirst: Ref.BooleanRef,
    private val statusCallback: ((FileStatusResponse) -> Unit)
): (Any) -> Unit  {
    override fun invoke(result: Any) {
        if (result is FileStatusResponse && isFirst.element) {
            isFirst.element = false
            statusCallback.invoke(result)
        }
    }
}
