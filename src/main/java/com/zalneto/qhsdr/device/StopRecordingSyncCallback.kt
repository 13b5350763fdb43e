/*
 * Response handler for stopRecordingSync that ignores the FileAbortResponse.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.FileAbortResponse

internal object StopRecordingSyncCallback : (FileAbortResponse) -> Unit {
    override fun invoke(response: FileAbortResponse) {
        // No-op
    }
}
