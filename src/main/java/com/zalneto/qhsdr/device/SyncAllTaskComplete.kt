/*
 * Rebuilds the shared syncing list from a session list response, queuing a SyncTask with its
 * cached length for each session that has no local file. It then drops queued sessions whose
 * deletion is already confirmed or, when nothing was queued, confirms pending deletions, and
 * finally calls onComplete.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.SessionListResponse

internal class SyncAllTaskComplete(
    private val onComplete: () -> Unit
) : (SessionListResponse) -> Unit {

    override fun invoke(response: SessionListResponse) {
        // Cleared first so no task from an earlier pass survives into this one.
        RecordFileManager.syncingFileList.clear()
        for (fileInfo in response.item) {
            if (!RecordFileManager.isFileExist(fileInfo.sessionId)) {
                val task = SyncTask(fileInfo, RecordFileManager.getCachedFileLength(fileInfo.sessionId), false)
                RecordFileManager.syncingFileList.add(task)
            }
        }
        val confirmDeletedFiles = RecordFileManager.getConfirmDeletedFiles()
        if (RecordFileManager.syncingFileList.isNotEmpty()) {
            // Skip files whose deletion has already been confirmed
            RecordFileManager.syncingFileList.removeIf { it.fileInfo.sessionId.toString() in confirmDeletedFiles }
        } else {
            // Reached only when every listed session already exists locally or the response has no
            // items.
            RecordFileManager.confirmDeleteFiles()
        }
        onComplete()
    }
}
