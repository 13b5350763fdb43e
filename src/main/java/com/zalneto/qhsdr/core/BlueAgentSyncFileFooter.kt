/*
 * Reacts to the device's file footer for one session, ignoring other sessions and other result
 * types. It reads the stored offsets of the status file, then either requests the rest or
 * finalizes. Finalizing closes the status file and drops its cache entry on the calling thread.
 * Then, on a Dispatchers.IO coroutine, it converts the file, deletes the source, reports the Ogg
 * path and removes the voice listener.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BlueAgentSyncFileFooter(
    private val sessionId: Int,
    private val avoFile: SyncStatusFile,
    private val fileSize: Long,
    private val agent: BlueAgent,
    private val oggFile: File,
    private val completeCallback: (FileSyncResultResponse) -> Unit
): (Any) -> Unit  {
    override fun invoke(result: Any) {
        if (result is FileFooterResponse && result.sessionId == sessionId) {
            logD("sync file end....")
            avoFile.getOffset { offset, endOffset ->
                logD("sync file end....getOffset $offset $endOffset....")
                var fixedOffset: Long = offset
                // This uses the same 1600-byte widening as the offset callback: a gap of 300
                // before endOffset 5000 moves the start to 3400.
                if (endOffset -offset < 1600) {
                    fixedOffset = max(endOffset - 1600, 0L)
                    logD("sync file fix getOffset $fixedOffset $endOffset....")
                }
                if (offset != fileSize) {
                    agent.writeDataCallback?.invoke(agent.writeBlueData.startTransformFileCmd(sessionId, fixedOffset.toInt(), endOffset.toInt()))
                } else {
                    logD("sync file end....convert....")
                    avoFile.close()
                    agent.statusFileCache.remove(sessionId)
                    val scope = CoroutineScope(Dispatchers.IO)
                    scope.launch {
                        // Conversion reads from the status file's path, so it has to finish before
                        // the delete on the next line.
                        Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath(), oggFile.absolutePath)
                        avoFile.delete()
                        completeCallback(FileSyncResultResponse(0, oggFile.absolutePath))
                        agent.parseBlueData.removeVoiceListener(sessionId)
                    }
                }
            }
        }
    }
}
