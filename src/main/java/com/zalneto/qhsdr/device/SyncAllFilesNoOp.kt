/*
 * Completion callback that does nothing, for callers with no follow-up.
 */
package com.zalneto.qhsdr.device

internal object SyncAllFilesNoOp : () -> Unit {
    override fun invoke() = Unit
}
