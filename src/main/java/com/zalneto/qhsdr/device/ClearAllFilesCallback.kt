/*
 * Asks the device to clear all recordings; on the reply it calls onSuccess, then empties the
 * in-memory and persisted sync queues and posts a CANCEL status with zero sizes.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.model.response.FileClearResponse

/**
 * 清空所有文件 — 回调
 */
internal class ClearAllFilesCallback(
    private val onSuccess: () -> Unit
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        agent.clearAllRecordings { response: FileClearResponse ->
            onSuccess()
            RecordFileManager.syncingFileList.clear()
            RecordFileManager.clearPersistedTasks()
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(
                    RecordFileManager.syncingSessionId, SyncStatus.CANCEL, 0, 0
                )
            )
        }
    }
}
