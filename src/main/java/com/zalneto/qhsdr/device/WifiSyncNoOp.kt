/*
 * Completion callback that performs no action when invoked.
 */
package com.zalneto.qhsdr.device

internal object WifiSyncNoOp : () -> Unit {
    override fun invoke() = Unit
}
