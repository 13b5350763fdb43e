/*
 * Sends a transfer request for startPosition to startPosition + fileBatchSize of one session;
 * nothing is sent when the agent has no write callback.
 */
package com.zalneto.qhsdr.core

internal class FileHeaderBatchAction(
  private val agent: BlueAgent,
  private val sessionId: Int,
  private val startPosition: Int,
  private val fileBatchSize: Int
) : (BlueAgent) -> Unit {
  override fun invoke(it: BlueAgent) {
    agent.writeDataCallback?.invoke(
      agent.writeBlueData.startTransformFileCmd(sessionId, startPosition, startPosition + fileBatchSize)
    )
  }
}
