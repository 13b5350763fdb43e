/*
 * Handles the offset pair reported for a partly synced recording: it either asks the device for
 * the remaining range or, once the stored offset equals the expected file size, finishes the sync.
 * The finishing path runs on a Dispatchers.IO coroutine, so completeCallback is called off the
 * caller's thread.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlueAgentSyncFileEndOffset(
    private val fileSize: Long,
    private val agent: BlueAgent,
    private val sessionId: Int,
    private val avoFile: SyncStatusFile,
    private val oggFile: File,
    private val completeCallback: (FileSyncResultResponse) -> Unit
): (Long, Long) -> Unit  {
    override fun invoke(offset: Long, endOffset: Long) {
        logD("sync file end....getOffset $offset $endOffset....")
        var fixedOffset: Long = offset
        // This makes the requested range at least 1600 bytes by moving the start back. Offset 1000
        // with endOffset 2000 gives a start of 400, and endOffset 1000 gives max(-600, 0) = 0.
        if (endOffset - offset < 1600) {
            fixedOffset = max(endOffset - 1600, 0L)
            logD("sync file fix getOffset $fixedOffset $endOffset....")
        }
        if (offset != fileSize) {
            agent.writeDataCallback?.invoke(agent.writeBlueData.startTransformFileCmd(sessionId, fixedOffset.toInt(), endOffset.toInt()))
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                avoFile.close()
                agent.statusFileCache.remove(sessionId)
                Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath(), oggFile.absolutePath)
                completeCallback(FileSyncResultResponse(0, oggFile.absolutePath))
            }
        }
    }
}
