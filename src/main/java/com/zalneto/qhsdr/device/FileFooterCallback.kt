/*
 * Handles the end-of-file message of a synced recording. Unless notDelete is set, it queues a
 * device delete and records the session as confirmed deleted. It then marks the task finished,
 * publishes PROGRESS and then COMPLETE at full size, and has RecordFileManager check the queue for
 * what runs next.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileFooterResponse

/**
 * 文件同步 — onFileFooter 回调
 */
internal class FileFooterCallback(
    private val notDelete: Boolean,
    private val onError: (Exception) -> Unit,
    private val syncTask: SyncTask,
    private val onComplete: () -> Unit
) : (FileFooterResponse) -> Unit {
    override fun invoke(fileFooter: FileFooterResponse) {
        logD("complete session: ${fileFooter.sessionId}")
        if (!notDelete) {
            SmartVox.postCmd(
                cmd = { agent -> agent.deleteRecordingFile(fileFooter.sessionId) {} },
                onError = onError,
                filterResponse = true, commandType = CommandType.RECEIVE_FILE_DELETE
            )
            RecordFileManager.updateConfirmDeletedFiles(fileFooter.sessionId.toString())
        }
        syncTask.isComplete = true
        // Set to the full size so the task reads 100% whatever the last progress report said.
        syncTask.curLength = syncTask.fileInfo.fileSize
        val progressStatus =
            SyncFileStatus(
                fileFooter.sessionId, SyncStatus.PROGRESS, syncTask.fileInfo.fileSize,
                syncTask.fileInfo.fileSize, 0, "",
                RecordFileManager.syncingFileList
            )
        val completeStatus =
            SyncFileStatus(
                fileFooter.sessionId, SyncStatus.COMPLETE, syncTask.fileInfo.fileSize,
                syncTask.fileInfo.fileSize, 0, "",
                RecordFileManager.syncingFileList
            )
        // Progress is posted before complete so observers see the final 100% before completion.
        RecordFileManager.setSyncFileStatusesInTurn(progressStatus, completeStatus)
        RecordFileManager.checkSyncTask(onError, onComplete)
    }
}
