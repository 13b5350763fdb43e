/*
 * On a sync exception, marks the task as failed with code -1 and the exception text, then lets
 * RecordFileManager.checkSyncTask decide what runs next.
 */
package com.zalneto.qhsdr.device

/**
 * 文件同步 — onError 回调
 */
private class SyncErrorCallback(
    private val syncTask: SyncTask,
    private val onError: (Exception) -> Unit,
    private val onComplete: () -> Unit
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        syncTask.isError = true
        syncTask.errorCode = -1
        syncTask.errorMsg = exception.toString()
        RecordFileManager.checkSyncTask(onError, onComplete)
    }
}
