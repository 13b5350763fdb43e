/*
 * Tracks footers for one session with the shared illegalExit flag. A matching footer that arrives
 * while the flag is true reports status 4. Otherwise the footer only sets the flag, so the next
 * footer without an intervening reset reports status 4.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

class BlueAgentSyncFileNewFooter(
    private val sessionId: Int,
    private val illegalExit: Ref.BooleanRef,
    private val statusCallback: ((FileStatusResponse) -> Unit)
): (Any) -> Unit  {

    override fun invoke(result: Any) {
        if (result is FileFooterResponse) {
            if (result.sessionId == sessionId) {
                if (illegalExit.element) {
                    statusCallback(FileStatusResponse(sessionId, 4))
                } else {
                    illegalExit.element = true
                }
            }
        }
    }
}
