/*
 * Callable that hands each exception straight to the wrapped handler.
 */
package com.zalneto.qhsdr.device

internal class InitSyncErrorForwarder(
    private val onError: (Exception) -> Unit
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = onError(e)
}
