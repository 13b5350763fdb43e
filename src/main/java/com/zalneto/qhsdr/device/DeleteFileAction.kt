/*
 * Deferred retry: when invoked, it reruns RecordFileManager.deleteFile for the stored session with
 * the same success and error callbacks.
 */
package com.zalneto.qhsdr.device

/**
 * 删除文件 — 再次调用 deleteFile
 */
private class DeleteFileAction(
    private val sessionId: Int,
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit
) : () -> Unit {
    override fun invoke() {
        RecordFileManager.deleteFile(sessionId, onSuccess, onError)
    }
}
