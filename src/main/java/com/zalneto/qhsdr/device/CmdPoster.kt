/*
 * Sends queued commands one at a time over a connector on the main looper, waiting for a reply or
 * a three-second timeout before sending the next. On MSG_SEND, handleMessage pops a request and
 * records it as the in-flight command. onDataReceived matches incoming packets to it by command
 * code, and onSendComplete finishes commands that expect no reply. Each of these outcomes ends by
 * calling next(), and results are posted to the main looper. post() starts the chain only when
 * idle, and stop() drops all pending messages.
 */
package com.zalneto.qhsdr.device

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.qihoo.smartvox.device.cmd.reply.EmptyReply
import com.zalneto.qhsdr.core.ByteUtils
import com.zalneto.qhsdr.device.connector.IConnector
import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.toInt
import java.util.concurrent.TimeoutException

class CmdPoster(private val messageQueue: MessageQueue,
                private val connector: IConnector)
    : Handler(Looper.getMainLooper()) {

    /**
     * The request most recently sent successfully; incoming packets are matched against its
     * command code.
     */
    private var sendingCmd: CmdRequest? = null
    /**
     * Gates post(): while true, new requests wait for the current one to finish.
     */
    @Volatile
    private var isSending = false

    private val MSG_SEND = 1

    private val MSG_TIMEOUT = 2

    private val MSG_ONRESULT = 3

    private val TIMEOUT = 3 * 1000L

    private fun next() {
        // Removing before sending keeps at most one MSG_SEND pending, so repeated calls trigger a
        // single pop.
        removeMessages(MSG_SEND)
        sendEmptyMessage(MSG_SEND)
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_SEND -> {
                messageQueue.pop()?.let { cmdRequest ->
                    connector.send(cmdRequest.cmd.toBytes(), true)
                        .let { success ->
                            if (!success) {
                                cmdRequest.resultCallback?.onError(Exception("Send cmd ${cmdRequest.cmd.code()} connector failed...."))
                                next()
                            } else {
                                sendingCmd = cmdRequest
                                sendingCmd?.let {
                                    isSending = true
                                    // If nothing completes the command within TIMEOUT (3000 ms),
                                    // MSG_TIMEOUT reports a TimeoutException and moves on.
                                    sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT)
                                }
                            }
                        }
                }
            }
            MSG_TIMEOUT -> {
                sendingCmd?.let {
                    it.resultCallback?.onError(TimeoutException("Send cmd ${it.cmd.code()} timeout...."))
                }
                sendingCmd = null
                isSending = false
                next()
            }
        }
    }

    fun onDataReceived(data: ByteArray) {
        try {
            logD("onDataReceived....data: ${ByteUtils.bytesToHexStr(data)}")
            val stack = BytesStack(data)
            // 首字节为 1 时，其后两字节为命令码
            val prefix = stack.pop(1).toInt()
            // Returning here still runs finally, which clears isSending and sends the next
            // command.
            if (prefix != 1) return
            val cmd: Int = stack.pop(2).toInt()
            logD("onDataReceived cmd: $cmd")

            if (sendingCmd?.cmd?.code()?.value == cmd) {
                sendingCmd?.let {
                    it.cmd.createReply()?.apply {
                        onReceive(stack)
                        post {
                            it.resultCallback?.onResult(this)
                        }
                    }
                }
                // Cancels the pending timeout so the matched command is not also reported as timed
                // out.
                removeMessages(MSG_TIMEOUT)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logE("onDataReceived error....$data")
        } finally {
            isSending = false
            next()
        }
    }

    fun onSendComplete() {
        this.sendingCmd?.also {
            logD("onSendComplete....")
            // Commands with a reply wait for onDataReceived; others complete here with an
            // EmptyReply.
            if (!it.cmd.hasReply()) {
                logD("onSendComplete....isNeedReply: false, cmd: ${sendingCmd?.cmd?.code()}")
                post {
                    it.resultCallback?.onResult(EmptyReply())
                }
                isSending = false
                removeMessages(MSG_TIMEOUT)
                next()
            }
        }
    }

    fun post() {
        logD("post....isSending: $isSending")
        if (!isSending) {
            next()
        }
    }


    fun stop() {
        // Clears pending sends, timeouts and posted callbacks; requests still in messageQueue stay
        // there.
        removeCallbacksAndMessages(null)
    }
}
