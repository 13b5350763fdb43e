/*
 * Wraps the state of one file sync so BlueAgent.handleOnEnd can run later as a no-argument
 * callback. The two boolean boxes are passed by reference, so a change made by either side is seen
 * by the other.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import java.io.File
import kotlin.jvm.internal.Ref

internal class EndOfSyncAction(
  private val hasReceivedEnd: Ref.BooleanRef,
  private val avoFile: SyncStatusFile,
  private val fileSize: Long,
  private val agent: BlueAgent,
  private val sessionId: Int,
  private val hasReceivedComplete: Ref.BooleanRef,
  private val isOpus: Boolean,
  private val oggFile: File,
  private val completeCallback: (FileSyncResultResponse) -> Unit
) : () -> Unit {
  override fun invoke() {
    BlueAgent.handleOnEnd(
      hasReceivedEnd, avoFile, fileSize, agent, sessionId,
      hasReceivedComplete, isOpus, oggFile, completeCallback
    )
  }
}
