/*
 * Starts the file sync for one session on the given agent. The status, progress and completion
 * callbacks are wrapped into objects first, then the sync call is picked by device model. Any
 * exception thrown while doing this unlocks command posting, clears the syncing session and
 * publishes an ERROR status.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

/**
 * 同步录音文件：T240 使用 syncRecordingFile2，其它设备使用 syncRecordingFile；出错时重置同步状态并上报错误
 */
internal class SyncRecordingAgentAction(
    private val sessionId: Int,
    private val fileSize: Long,
    private val onError: ((Exception) -> Unit)?,
    private val statusCallback: (resp: FileStatusResponse) -> Unit,
    private val isSyncAllTask: Boolean,
    private val lastProgressUpdateTime: Ref.LongRef,
    private val progressCallback: (getCount: Long, totalFileSize: Long) -> Unit,
    private val completeCallback: (resp: FileFooterResponse) -> Unit
) : (BlueAgent) -> Unit {
    override fun invoke(agent: BlueAgent) {
        try {
            val sCallback = SyncRecordingFileStatus(
                statusCallback,
                sessionId,
                fileSize,
                onError,
                isSyncAllTask
            )
            val pCallback = SyncRecordingFileProgress(
                lastProgressUpdateTime,
                sessionId,
                fileSize,
                progressCallback
            )
            val cCallback = SyncRecordingFileComplete(
                sessionId,
                completeCallback,
                isSyncAllTask,
                fileSize
            )

            // T240 devices use syncRecordingFile2 with the last flag true; every other device uses
            // syncRecordingFile with it false.
            if (DeviceSettingsManager.isT240()) {
                logD("syncRecordingFile2 ...")
                agent.syncRecordingFile2(
                    sessionId,
                    fileSize,
                    RecordFileManager.docDir!!,
                    sCallback,
                    pCallback,
                    cCallback,
                    true
                )
            } else {
                logD("syncRecordingFile ...")
                agent.syncRecordingFile(
                    sessionId,
                    fileSize,
                    RecordFileManager.docDir!!,
                    sCallback,
                    pCallback,
                    cCallback,
                    false
                )
            }
        } catch (ex: Exception) {
            // Unlock comes first so later commands can still be posted; syncingSessionId is reset
            // before onError runs, so the callback already sees no active sync.
            SmartVox.unlockPostCmd()
            RecordFileManager.syncingSessionId = 0
            onError?.invoke(ex)
            // The ERROR status reports 0 bytes done out of fileSize, with the exception text and
            // the current file list.
            RecordFileManager.syncFileLiveData.postValue(
                SyncFileStatus(sessionId, SyncStatus.ERROR, 0, fileSize,
                    -1, ex.toString(), RecordFileManager.syncingFileList)
            )
        }
    }
}
