/*
 * Statuses for other sessions and other response types pass without touching isFirst, so they
 * cannot use up the single callback; the box may be shared with other filters.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileStatusResponse
import kotlin.jvm.internal.Ref

/**
 * 按 sessionId 过滤的文件状态回调，只回调第一次匹配的状态
 */
internal class SessionStatusFilter(
  private val sessionId: Int,
  private val isFirst: Ref.BooleanRef,
  private val statusCallback: (FileStatusResponse) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response is FileStatusResponse && response.sessionId == sessionId && isFirst.element) {
      isFirst.element = false
      statusCallback(response)
    }
  }
}
