/*
 * Reacts to a file status reply: a nonzero status marks the sync task as failed with that code and
 * a fixed message, then rechecks the queue; a zero status does nothing.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.FileStatusResponse

/**
 * 文件同步 — 文件状态查询回调
 */
internal class FileStatusCallback(
    private val syncTask: SyncTask,
    private val onError: (Exception) -> Unit,
    private val onComplete: () -> Unit,
    private val notDelete: Boolean
) : (FileStatusResponse) -> Unit {
    override fun invoke(response: FileStatusResponse) {
        if (response.status != 0) {
            syncTask.isError = true
            syncTask.errorCode = response.status
            syncTask.errorMsg = "1：文件系统错误；2：文件不存在；3：文件中断；"
            RecordFileManager.checkSyncTask(onError, onComplete, notDelete)
        }
    }
}
