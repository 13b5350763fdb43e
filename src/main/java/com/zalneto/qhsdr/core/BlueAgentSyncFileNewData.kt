/*
 * Receives voice packets for a batched transfer and appends them to avoFile, whose length serves
 * as the resume point. reviceSize counts the bytes in the current batch, and an empty packet
 * closes the batch. Before each new request, it checks that agent.lastSyncFileId still matches
 * syncFileId. If not, it reports status (0, 3, 1) instead of requesting more.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import kotlin.jvm.internal.Ref

class BlueAgentSyncFileNewData(
    private val avoFile: File,
    private val reviceSize: Ref.IntRef,
    private val illegalExit: Ref.BooleanRef,
    private val fileBatchSize: Int,
    private val completeCallback: (FileFooterResponse) -> Unit,
    private val sessionId: Int,
    private val agent: BlueAgent,
    private val syncFileId: Ref.LongRef,
    private val statusCallback: (FileStatusResponse) -> Unit,
    private val progressCallback: ((Long, Long) -> Unit),
    private val fileSize: Long
): (Any) -> Unit  {
    override fun invoke(data: Any) {
        if (data is VoicePackageResponse) {
            val offset = avoFile.length()
            if (data.data.size == 0) {
                println("收到空包了。。。。。${reviceSize.element}  ")
                illegalExit.element = false
                // A batch shorter than fileBatchSize is treated as the end of the file and
                // reported as a footer of (sessionId, 0).
                if (reviceSize.element < fileBatchSize) {
                    completeCallback(FileFooterResponse(sessionId, 0))
                    agent.parseBlueData.removeVoiceListener(sessionId)
                } else {
                    val getOffset = avoFile.length().toInt()
                    reviceSize.element = 0
                    if (agent.lastSyncFileId.get() != syncFileId.element) {
                        statusCallback(FileStatusResponse(0, 3, 1, null))
                        return
                    }
                    agent.writeDataCallback?.invoke(agent.writeBlueData.startTransformFileCmd(sessionId, getOffset, getOffset + fileBatchSize))
                }
            } else {
                // This accepts packets that overlap the current end. With length 100, start 80 and
                // 50 bytes, it copies indices 20 to 49 and appends 30 bytes. A packet ending
                // exactly at the end appends nothing.
                if (data.start <= offset && data.start + data.data.size >= offset) {
                    val newBytes = data.data.copyOfRange((offset - data.start).toInt(), data.data.size)
                    avoFile.appendBytes(newBytes)
                    progressCallback(avoFile.length(), fileSize)
                    reviceSize.element += newBytes.size
                } else {
                    // A gap, or a packet that starts past the end, stops the transfer and restarts
                    // one batch from the current length. Clearing illegalExit lets NewFooter
                    // absorb the next footer once.
                    val getOffset = avoFile.length().toInt()
                    if (agent.lastSyncFileId.get() != syncFileId.element) {
                        statusCallback(FileStatusResponse(0, 3, 1, null))
                        return
                    }
                    illegalExit.element = false
                    agent.writeDataCallback?.invoke(agent.writeBlueData.stopTransformFileCmd())
                    reviceSize.element = 0
                    agent.writeDataCallback?.invoke(agent.writeBlueData.startTransformFileCmd(sessionId, getOffset, getOffset + fileBatchSize))
                }
            }
        }
    }
}
