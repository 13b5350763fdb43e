/*
 * Forwards every call to one Poster built from the same connector and BlueAgent. Callers can queue
 * BLE commands, report send completions and hand over received bytes without touching the handler
 * or the queue.
 */
package com.qihoo.smartvox.device

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.connector.IConnector

class BleAgentPoster(connector: IConnector, blueAgent: BlueAgent) {
    private var poster: Poster = Poster(connector, blueAgent)

    fun post(
        post: (blueAgent: BlueAgent) -> Unit,
        postSuccess: () -> Unit,
        postError: ((e: Exception) -> Unit),
        waitResponse: Boolean,
        cmd: CommandType,
        locker: ((lock: CmdPosterLocker) -> Unit)? = null,
        responeCmds: List<CommandType>? = null,
        waitTime: Long? = null
    ) {
        poster.postRequest(
            post,
            postSuccess,
            postError,
            waitResponse,
            cmd,
            locker,
            responeCmds,
            waitTime
        )
    }

    fun postWithDelay(
        post: (blueAgent: BlueAgent) -> Unit,
        postSuccess: () -> Unit,
        postError: ((e: Exception) -> Unit),
        waitResponse: Boolean = true,
        delay: Long = 300L,
        cmd: CommandType,
        locker: ((lock: CmdPosterLocker) -> Unit)? = null,
        responeCmds: List<CommandType>? = null,
        waitTime: Long? = null
    ) {
        // Only the enqueue is delayed, not the send: the block runs on the Poster's looper after
        // delay, which is 300 ms by default. The inner call resolves to this class's post method,
        // because the lambda parameter of the same name takes one argument, not eight.
        poster.postDelayed({
            post(post, postSuccess, postError, waitResponse, cmd, locker, responeCmds, waitTime)
        }, delay)
    }

    fun reset() {
        poster.reset()
    }


    fun unlock() {
        poster.unlock()
    }

    fun onDataReceived(data: ByteArray) {
        poster.onDataReceived(data)
    }

    fun onSendComplete() {
        poster.onSendComplete()
    }
}
