/*
 * Progress handler for one file sync. It stores the latest byte count on the matching task on
 * every call, but throttles posts to syncFileLiveData and the caller's progressCallback. The
 * LongRef comes from the caller, so the last post time persists across calls.
 */
package com.zalneto.qhsdr.device

import kotlin.jvm.internal.Ref

internal class SyncRecordingFileProgress(
    private val lastProgressUpdateTime: Ref.LongRef,
    private val sessionId: Int,
    private val fileSize: Long,
    private val progressCallback: ((current: Long, total: Long) -> Unit)?
) : (Long, Long) -> Unit {
    override fun invoke(curLength: Long, totalLength: Long) {
        RecordFileManager.syncingFileList.firstOrNull {
            it.fileInfo.sessionId == sessionId
        }?.run {
            this.curLength = curLength
        }
        // For example, with the last post at 1000 ms, a call at 1400 is skipped unless curLength
        // equals totalLength, and a call at 1501 posts.
        if (System.currentTimeMillis() - lastProgressUpdateTime.element > 500 || curLength == totalLength) {
            lastProgressUpdateTime.element = System.currentTimeMillis()
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(
                    sessionId,
                    SyncStatus.PROGRESS,
                    curLength,
                    fileSize,
                    taskList = RecordFileManager.syncingFileList
                )
            )
            // The total passed on is fileSize, not totalLength.
            progressCallback?.invoke(curLength, fileSize)
        }
    }
}
