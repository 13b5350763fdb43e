/*
 * Forwards each exception unchanged to the wrapped error callback, adding no handling of its own.
 */
package com.zalneto.qhsdr.device

internal class SyncAllTaskFailure(
    private val onError: (Exception) -> Unit
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        onError(error)
    }
}
