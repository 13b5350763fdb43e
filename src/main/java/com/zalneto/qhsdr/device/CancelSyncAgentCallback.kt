/*
 * Asks the device, through the given agent, to stop recording sync; on the reply it posts a CANCEL
 * status holding the pending file list, then calls onSuccess.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.model.response.FileAbortResponse

/**
 * 取消同步 — 回调
 */
internal class CancelSyncAgentCallback(
    private val onSuccess: () -> Unit
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        // Cleared before the request is sent, so the CANCEL status posted from the reply reports
        // session 0.
        RecordFileManager.syncingSessionId = 0
        agent.stopRecordingSync { response: FileAbortResponse ->
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(
                    RecordFileManager.syncingSessionId,
                    SyncStatus.CANCEL, 0, 0, -1, response.toString(),
                    RecordFileManager.syncingFileList
                )
            )
            onSuccess()
        }
    }
}
