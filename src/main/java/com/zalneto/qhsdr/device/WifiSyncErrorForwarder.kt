/*
 * Callable that passes each exception on to the wrapped handler.
 */
package com.zalneto.qhsdr.device

internal class WifiSyncErrorForwarder(
    private val onError: (Exception) -> Unit
) : (Exception) -> Unit {
    override fun invoke(error: Exception) = onError(error)
}
