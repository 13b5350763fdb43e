/*
 * Releases the post-command lock, then forwards the exception to the wrapped error callback.
 */
package com.zalneto.qhsdr.device

internal class RecordFileListError(
    private val onError: (Exception) -> Unit
) : (Exception) -> Unit {

    override fun invoke(error: Exception) {
        SmartVox.unlockPostCmd()
        onError(error)
    }
}
