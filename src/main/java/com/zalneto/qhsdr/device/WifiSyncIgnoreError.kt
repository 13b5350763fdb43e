/*
 * Error callback that discards every exception it is given.
 */
package com.zalneto.qhsdr.device

internal object WifiSyncIgnoreError : (Exception) -> Unit {
    override fun invoke(error: Exception) = Unit
}
