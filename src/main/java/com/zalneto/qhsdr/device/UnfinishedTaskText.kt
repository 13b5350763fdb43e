/*
 * Formats a sync task as its session id and file size joined by a colon, e.g. 42:1024.
 */
package com.zalneto.qhsdr.device

internal object UnfinishedTaskText : (SyncTask) -> String {

    override fun invoke(task: SyncTask): String {
        return "${task.fileInfo.sessionId}:${task.fileInfo.fileSize}"
    }
}
