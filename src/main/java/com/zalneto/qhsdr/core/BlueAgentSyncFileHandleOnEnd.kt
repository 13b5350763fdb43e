/*
 * Handles the offset pair for a recording sync. While the stored offset differs from the expected
 * size, it asks the device for offset through endOffset as given, with no minimum range. At the
 * full size, it passes the shared hasReceivedComplete flag and the files to
 * syncRecordingFile2OnFileSyncComplete to finish the session.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import java.io.File
import kotlin.jvm.internal.Ref

class BlueAgentSyncFileHandleOnEnd(
    private val fileSize: Long,
    private val agent: BlueAgent,
    private val sessionId: Int,
    private val hasReceivedComplete: Ref.BooleanRef,
    private val avoFile: SyncStatusFile,
    private val isOpus: Boolean,
    private val oggFile: File,
    private val completeCallback: (FileSyncResultResponse) -> Unit
): (Long, Long) -> Unit  {
    override fun invoke(offset: Long, endOffset: Long) {
        logD("sync file end....getOffset $offset $endOffset....")
        if (offset != fileSize) {
            agent.writeDataCallback?.invoke(agent.writeBlueData.startTransformFileCmd(sessionId, offset.toInt(), endOffset.toInt()))
        } else {
            syncRecordingFile2OnFileSyncComplete(hasReceivedComplete, avoFile, isOpus, oggFile, completeCallback, agent, sessionId)
        }
    }
}
