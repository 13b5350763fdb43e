/*
 * Predicate over sync tasks: it returns true for a task whose session id, as a decimal string, is
 * in deleteList, and in that case it also queues a device delete for that recording.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.util.logD

/**
 * 从同步队列中移除已确认删除的文件
 */
private class ConfirmedDeleteFilter(
    private val deleteList: List<String>
) : (SyncTask) -> Boolean {
    override fun invoke(task: SyncTask): Boolean {
        return if (deleteList.contains(task.fileInfo.sessionId.toString())) {
            logD("delete confirm delete file ${task.fileInfo.sessionId}")
            SmartVox.postCmd(
                cmd = { agent ->
                    try {
                        // Errors thrown while issuing the delete are only logged, so the filter
                        // still returns true.
                        agent.deleteRecordingFile(task.fileInfo.sessionId) {}
                    } catch (e: Exception) {
                        logD("deleteRecordingFile error $e")
                    }
                },
                filterResponse = true, commandType = CommandType.RECEIVE_FILE_DELETE
            )
            true
        } else false
    }
}
