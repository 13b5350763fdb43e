/*
 * Handles the device's status reply when a file sync begins. The caller's statusCallback sees the
 * reply first. A non-zero status then ends the sync and reports an error, while status 0 posts a
 * START state only for single-file syncs.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.device.exception.DeviceFileErrorException
import com.zalneto.qhsdr.model.response.FileStatusResponse

internal class SyncRecordingFileStatus(
    private val statusCallback: ((FileStatusResponse) -> Unit)?,
    private val sessionId: Int,
    private val fileSize: Long,
    private val onError: ((Exception) -> Unit)?,
    private val isSyncAllTask: Boolean
) : (FileStatusResponse) -> Unit {
    override fun invoke(response: FileStatusResponse) {
        statusCallback?.invoke(response)
        if (response.status != 0) {
            // Frees the command lock and clears the session before reporting, so the failed sync
            // holds neither when onError runs.
            SmartVox.unlockPostCmd()
            RecordFileManager.syncingSessionId = 0
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(
                    sessionId,
                    SyncStatus.ERROR,
                    0,
                    fileSize,
                    response.status,
                    taskList = RecordFileManager.syncingFileList
                )
            )
            onError?.invoke(DeviceFileErrorException(response.status))
        } else if (!isSyncAllTask) {
            val syncFileStatus = SyncFileStatus(
                sessionId,
                SyncStatus.START,
                0,
                fileSize,
                taskList = RecordFileManager.syncingFileList
            )
            RecordFileManager.syncFileLiveData.postValue(syncFileStatus)
        }
    }
}
