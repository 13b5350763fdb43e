/*
 * Clears the shared isFirst box before forwarding, so later statuses are ignored, as is any other
 * filter checking the same box; non-status responses leave the box unchanged.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

/**
 * 只回调收到的第一个文件状态（不检查 sessionId）
 */
internal class FirstFileStatusCallback(
  private val isFirst: Ref.BooleanRef,
  private val statusCallback: (FileStatusResponse) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response is FileStatusResponse && isFirst.element) {
      isFirst.element = false
      statusCallback(response)
    }
  }
}
