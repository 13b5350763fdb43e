/*
 * Sends a transfer request for one session whose range is read from the two atomics when the
 * action runs, not when it is built, so positions set after queuing are used.
 */
package com.zalneto.qhsdr.core

import java.util.concurrent.atomic.AtomicInteger

internal class FileHeaderRequestAction(
  private val agent: BlueAgent,
  private val sessionId: Int,
  private val newStartPosition: AtomicInteger,
  private val newEndPosition: AtomicInteger
) : (BlueAgent) -> Unit {
  override fun invoke(it: BlueAgent) {
    agent.writeDataCallback?.invoke(
      agent.writeBlueData.startTransformFileCmd(sessionId, newStartPosition.get(), newEndPosition.get())
    )
  }
}
