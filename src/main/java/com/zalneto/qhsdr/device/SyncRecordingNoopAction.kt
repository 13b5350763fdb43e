/*
 * Zero-argument action that does nothing, for callers that require one.
 */
package com.zalneto.qhsdr.device

internal object SyncRecordingNoopAction: () -> Unit {
    override fun invoke() { }
}
