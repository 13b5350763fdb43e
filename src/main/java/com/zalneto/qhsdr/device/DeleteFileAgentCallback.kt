/*
 * Sends a delete for one recording through the agent. When the device replies with a matching
 * session id, it triggers local sync cleanup and onSuccess. Every reply also drops the replied
 * session from the queue, persists the queue and posts a CANCEL status.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.model.response.FileDeleteResponse

/**
 * 删除文件 — 设备响应回调
 * 处理 deleteSync + deleteRecordingFile
 */
internal class DeleteFileAgentCallback(
    private val sessionId: Int,
    private val onSuccess: () -> Unit
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        agent.deleteRecordingFile(sessionId) { response: FileDeleteResponse ->
            if (response.sessionId == sessionId) {
                RecordFileManager.deleteSync(sessionId)
                onSuccess()
            }
            RecordFileManager.syncingFileList.removeIf { it.fileInfo.sessionId == response.sessionId }
            RecordFileManager.persistUnfinishedTasks()
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(
                    RecordFileManager.syncingSessionId,
                    SyncStatus.CANCEL, 0, 0, -1, response.toString(),
                    RecordFileManager.syncingFileList
                )
            )
        }
    }
}
