/*
 * Error callback that discards every exception it receives.
 */
package com.zalneto.qhsdr.device

internal object SyncAllFilesIgnoreError : (Exception) -> Unit {
    override fun invoke(error: Exception) = Unit
}
