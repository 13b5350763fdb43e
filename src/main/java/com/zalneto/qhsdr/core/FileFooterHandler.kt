/*
 * Treats illegalExit as a latch across footers of one session: one footer arms it, and the next
 * completes with FileSyncResultResponse(1, "").
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import kotlin.jvm.internal.Ref

internal class FileFooterHandler(
  private val sessionId: Int,
  private val illegalExit: Ref.BooleanRef,
  private val completeCallback: (FileSyncResultResponse) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response !is FileFooterResponse) return
    if (response.sessionId != sessionId) return
    // VoicePackageHandler clears this box on empty or out-of-range packets, which disarms the
    // latch.
    if (illegalExit.element) {
      completeCallback(FileSyncResultResponse(1, ""))
    } else {
      illegalExit.element = true
    }
  }
}
