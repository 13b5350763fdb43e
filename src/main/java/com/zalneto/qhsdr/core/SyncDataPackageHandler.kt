/*
 * Hands each voice packet to the SyncStatusFile together with an EndOfSyncAction it can run to
 * finish the sync, then reports avoFile.length() against fileSize as progress.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import kotlin.jvm.internal.Ref

internal class SyncDataPackageHandler(
  private val avoFile: SyncStatusFile,
  private val hasReceivedComplete: Ref.BooleanRef,
  private val progressCallback: (Long, Long) -> Unit,
  private val fileSize: Long,
  private val hasReceivedEnd: Ref.BooleanRef,
  private val agent: BlueAgent,
  private val sessionId: Int,
  private val isOpus: Boolean,
  private val oggFile: File,
  private val completeCallback: (FileSyncResultResponse) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response !is VoicePackageResponse) return
    // Each packet gets a fresh action, but all of them share the same boolean boxes.
    avoFile.write(
      response,
      EndOfSyncAction(
        hasReceivedEnd, avoFile, fileSize, agent, sessionId,
        hasReceivedComplete, isOpus, oggFile, completeCallback
      )
    )
    // Progress stops once completion is flagged and is skipped for empty packets.
    if (!hasReceivedComplete.element && response.data.isNotEmpty()) {
      progressCallback(avoFile.length(), fileSize)
    }
  }
}
