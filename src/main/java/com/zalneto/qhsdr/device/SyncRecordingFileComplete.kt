/*
 * Handles the end of one recording file's sync. It builds a footer response with status 0 for the
 * session, frees the command lock and the session, notifies the caller, then marks the matching
 * task complete. For single-file syncs it also publishes a final progress status and then a
 * completion status.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse

internal class SyncRecordingFileComplete(
    private val sessionId: Int,
    private val completeCallback: ((FileFooterResponse) -> Unit)?,
    private val isSyncAllTask: Boolean,
    private val fileSize: Long
) : (FileSyncResultResponse) -> Unit {
    override fun invoke(result: FileSyncResultResponse) {
        val response = FileFooterResponse(sessionId, 0)
        // Unlocked first, so the command lock is released even if completeCallback throws. The
        // session is cleared before completeCallback, which may start the next file's sync.
        SmartVox.unlockPostCmd()
        RecordFileManager.syncingSessionId = 0
        completeCallback?.invoke(response)
        // The task is marked only after completeCallback, so that callback still sees this task as
        // not complete.
        RecordFileManager.syncingFileList.firstOrNull {
            it.fileInfo.sessionId == sessionId
        }?.run {
            isComplete = true
        }
        // Sync-all runs skip these status updates.
        if (!isSyncAllTask) {
            val progressStatus =
                SyncFileStatus(
                    response.sessionId,
                    SyncStatus.PROGRESS,
                    fileSize,
                    fileSize,
                    taskList = RecordFileManager.syncingFileList
                )
            val completeStatus =
                SyncFileStatus(
                    response.sessionId,
                    SyncStatus.COMPLETE,
                    fileSize,
                    fileSize,
                    taskList = RecordFileManager.syncingFileList
                )
            // For example, fileSize 4096 gives PROGRESS at 4096/4096 followed by COMPLETE, so
            // observers get a full bar before completion.
            RecordFileManager.setSyncFileStatusesInTurn(progressStatus, completeStatus)
        }
    }
}
