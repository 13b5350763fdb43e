/*
 * Appends in-order voice bytes to avoFile for one session and treats an empty packet as the end of
 * a batch. An empty packet either finishes the file, requests the next batch from the current
 * length, or, after repeated empty packets at one length, finishes short or aborts. Out-of-range
 * packets write nothing and only set needRetry and the range that FileHeaderRequestAction reads.
 * The boxes and atomics are shared with other handlers of the same session.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.appendBytes
import kotlin.jvm.internal.Ref

internal class VoicePackageHandler(
  private val lastReviceFileTime: AtomicLong,
  private val avoFile: File,
  private val reviceSize: Ref.IntRef,
  private val illegalExit: Ref.BooleanRef,
  private val fileSize: Long,
  private val isOpus: Boolean,
  private val oggFile: File,
  private val agent: BlueAgent,
  private val completeCallback: (FileSyncResultResponse) -> Unit,
  private val sessionId: Int,
  private val syncFileId: Ref.LongRef,
  private val statusCallback: (FileStatusResponse) -> Unit,
  private val lastEmptyLen: Ref.IntRef,
  private val emptyRetry: Ref.IntRef,
  private val fileBatchSize: Int,
  private val needRetry: AtomicBoolean,
  private val newStartPosition: AtomicInteger,
  private val newEndPosition: AtomicInteger,
  private val progressCallback: (Long, Long) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response !is VoicePackageResponse) return

    lastReviceFileTime.set(System.currentTimeMillis())
    val currentLen = avoFile.length()

    if (response.data.isEmpty()) {
      println("收到空包了。。。。。" + reviceSize.element + "  ")
      // Clearing illegalExit disarms FileFooterHandler's latch.
      illegalExit.element = false
      // The sync is done once the written length reaches fileSize, e.g. 4000 of 4000 bytes.
      if (fileSize <= avoFile.length().toInt()) {
        if (isOpus) Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath, oggFile.absolutePath)
        else avoFile.renameTo(oggFile)
        // The new timestamp will normally differ from syncFileId, so later packets of this session
        // hit the mismatch checks.
        agent.lastSyncFileId.set(System.currentTimeMillis())
        completeCallback(FileSyncResultResponse(0, oggFile.absolutePath))
        agent.parseBlueData.removeVoiceListener(sessionId)
      } else {
        val haveRecivefilesize = avoFile.length().toInt()
        reviceSize.element = 0
        if (agent.lastSyncFileId.get() != syncFileId.element) {
          statusCallback(FileStatusResponse(0, 3, 1, null))
          return
        }
        // emptyRetry counts repeats at an unchanged length: after one empty packet at a new
        // length, five more at that length bring it to 5, and any growth resets it.
        if (haveRecivefilesize == lastEmptyLen.element) emptyRetry.element++
        else emptyRetry.element = 0
        lastEmptyLen.element = haveRecivefilesize
        if (emptyRetry.element >= 5) {
          agent.lastSyncFileId.set(System.currentTimeMillis())
          // If some data was received, the sync ends with the short file; if none was, it aborts
          // with status (0, 3, 1).
          if (haveRecivefilesize > 0) {
            logD("BlueAgent 设备在位置 $haveRecivefilesize 后无更多数据, 按实际长度收尾(元数据 fileSize=$fileSize) session: $sessionId")
            if (isOpus) Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath, oggFile.absolutePath)
            else avoFile.renameTo(oggFile)
            completeCallback(FileSyncResultResponse(0, oggFile.absolutePath))
            agent.parseBlueData.removeVoiceListener(sessionId)
          } else {
            logD("BlueAgent 设备在位置 $haveRecivefilesize 后无数据可发(连续 ${emptyRetry.element} 次空包), 中止同步 session: $sessionId")
            agent.parseBlueData.removeVoiceListener(sessionId)
            statusCallback(FileStatusResponse(0, 3, 1, null))
          }
          return
        }
        logD("BlueAgent 请求下一组包。。。。。开始=  " + haveRecivefilesize + " ,结束= " + (fileBatchSize + haveRecivefilesize) + " " + agent.lastSyncFileId.get() + "  " + syncFileId.element)
        // For example, with 1200 bytes written and a batch of 512, this requests 1200 to 1712.
        SmartVox.postCmd(FileHeaderBatchAction(agent, sessionId, haveRecivefilesize, fileBatchSize), commandType = CommandType.FILE_HEADER)
      }
      return
    }
    needRetry.set(false)

    // Only the unseen tail is appended: with length 1000, a packet starting at 900 with 300 bytes
    // appends its last 200.
    if (response.start <= currentLen && response.start + response.data.size >= currentLen) {
      avoFile.appendBytes(response.data.copyOfRange((currentLen - response.start).toInt(), response.data.size))
      progressCallback(response.start.toLong(), response.data.size.toLong())
      // reviceSize grows by the full packet size even when part of the packet was already written.
      reviceSize.element += response.data.size
    } else {
      // Reached by a gap or by a packet that lies wholly before the end of the file; nothing is
      // written here.
      val haveRecivefilesize = avoFile.length().toInt()
      if (agent.lastSyncFileId.get() != syncFileId.element) {
        statusCallback(FileStatusResponse(0, 3, 1, null))
        return
      }
      illegalExit.element = false
      newStartPosition.set(haveRecivefilesize)
      newEndPosition.set(haveRecivefilesize + fileBatchSize)
      needRetry.set(true)
    }
  }
}
