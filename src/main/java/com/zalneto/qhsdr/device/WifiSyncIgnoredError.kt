/*
 * An error callback that swallows each exception it receives without any action.
 */
package com.zalneto.qhsdr.device

internal object WifiSyncIgnoredError : (Exception) -> Unit {
    override fun invoke(error: Exception) {}
}
