/*
 * Error callback for a file sync: it unlocks command posting and calls onError before clearing
 * syncingSessionId, then posts an ERROR status.
 */
package com.zalneto.qhsdr.device

internal class SyncRecordingErrorAction(
    private val onError: ((Exception) -> Unit)?,
    private val sessionId: Int,
    private val fileSize: Long
) : (Exception) -> Unit {
    override fun invoke(ex: Exception) {
        SmartVox.unlockPostCmd()
        onError?.invoke(ex)
        RecordFileManager.syncingSessionId = 0
        RecordFileManager.syncFileLiveData.postValue(
            SyncFileStatus(sessionId, SyncStatus.ERROR, 0,
                fileSize, -1, "$ex", RecordFileManager.syncingFileList))
    }
}
