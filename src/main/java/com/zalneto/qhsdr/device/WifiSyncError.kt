/*
 * Passes every exception it receives straight to the error callback given at construction.
 */
package com.zalneto.qhsdr.device

internal class WifiSyncError(
    private val onError: (Exception) -> Unit
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        onError(error)
    }
}
