/*
 * Queued action that sends the stop-transfer command through the agent's write callback, if one is
 * set.
 */
package com.zalneto.qhsdr.core

internal class StopTransferAction(private val agent: BlueAgent) : (BlueAgent) -> Unit {
  override fun invoke(it: BlueAgent) {
    agent.writeDataCallback?.invoke(agent.writeBlueData.stopTransformFileCmd())
  }
}
