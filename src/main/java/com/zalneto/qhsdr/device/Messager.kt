/*
 * Pairs a command queue with a CmdPoster built on the same connector. send() enqueues and then
 * asks the poster to post, while received bytes and send-complete signals are forwarded straight
 * to the poster.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.DeviceStateMonitor
import com.qihoo.smartvox.device.cmd.base.OptCmd
import com.zalneto.qhsdr.device.connector.IConnector

/**
 * 信息发送接收类
 */
class Messager(
    val stateMonitor: DeviceStateMonitor,
    val connector: IConnector
) {
    private val messageQueue = MessageQueue()

    private val poster = CmdPoster(messageQueue, connector)

    var retryCount = 0


    fun onDataReceived(receivedData: ByteArray) {
        poster.onDataReceived(receivedData)
    }

    /**
     *发送完可以继续发送
     */
    fun onSendComplete() {
        poster.onSendComplete()
    }

    fun send(cmd: OptCmd, result: OnCmdResult? = null) {
        messageQueue.add(cmd, result)
        poster.post()
    }

    fun sendDelay(cmd: OptCmd, result: OnCmdResult? = null, delay: Long = 300) {
        // The command joins the queue only after the delay (300 ms by default), so commands sent
        // in the meantime go ahead of it.
        poster.postDelayed( {
            messageQueue.add(cmd, result)
            poster.post()
        }, delay)
    }

    fun stop() {
        messageQueue.clear()
        poster.stop()
    }

    fun release() {
    }

}
