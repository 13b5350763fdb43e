/*
 * Responses of other types are ignored, and nothing here stops a repeated abort from calling back
 * again.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.FileAbortResponse

/**
 * 收到 FileAbortResponse 时执行回调
 */
internal class StopRecordingSyncCallback(
  private val callback: (FileAbortResponse) -> Unit
) : (Any) -> Unit {
  override fun invoke(response: Any) {
    if (response is FileAbortResponse) callback(response)
  }
}
