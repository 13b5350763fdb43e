/*
 * Only the first task whose session matches is moved. checkSyncTask then runs with the given
 * callbacks whether or not a match was found.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.device.util.logD

/**
 * 将所选会话的同步任务移到列表首位，然后继续检查同步任务
 */
internal class SyncAllFilesMoveSession(
    private val onError: (Exception) -> Unit,
    private val onComplete: () -> Unit,
    private val sessionId: Int
) : () -> Unit {
    override fun invoke() {
        logD("syncAllFiles.... syncingFileList: ${RecordFileManager.syncingFileList}")
        RecordFileManager.syncingFileList.indexOfFirst {
            it.fileInfo.sessionId == sessionId
        }.also {
            // For example, sessions [3, 7, 9] with sessionId 9 give index 2, so the order becomes
            // [9, 3, 7]; a miss (-1) leaves the order untouched.
            if (it >= 0) {
                RecordFileManager.syncingFileList.removeAt(it).also { syncTask ->
                    RecordFileManager.syncingFileList.add(0, syncTask)
                }
            }
        }
        RecordFileManager.checkSyncTask(onError, onComplete)
    }
}
