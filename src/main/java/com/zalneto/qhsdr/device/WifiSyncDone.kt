/*
 * A no-argument callback with an empty body; calling it has no effect.
 */
package com.zalneto.qhsdr.device

internal object WifiSyncDone : () -> Unit {
    override fun invoke() {}
}
