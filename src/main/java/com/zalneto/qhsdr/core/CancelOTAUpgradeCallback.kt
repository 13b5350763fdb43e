/*
 * Runs a no-argument completion action when an OTACompleteResponse arrives and ignores every other
 * response type.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.OTACompleteResponse

class CancelOTAUpgradeCallback(
    private val onComplete: () -> Unit
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {
        response as? OTACompleteResponse ?: return
        onComplete()
    }
}
