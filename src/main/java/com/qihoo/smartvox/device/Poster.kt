/*
 * Runs queued BLE requests one at a time on its Handler looper. postRequest enqueues and, when
 * idle, schedules popAndSend, which hooks the BlueAgent's writes and runs the request's post
 * block; each accepted write arms a timeout. A request ends on onSendComplete for no-response
 * sends, on a packet carrying its command, on a parse error or on a timeout, and each of these
 * schedules the next request. Requests with a locker also lock the poster until unlock runs.
 */
package com.qihoo.smartvox.device

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.core.ByteUtils
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.connector.IConnector
import com.zalneto.qhsdr.device.exception.BleWriteException
import com.zalneto.qhsdr.device.exception.DisconnectException
import com.zalneto.qhsdr.device.exception.IdleLockException
import com.zalneto.qhsdr.device.exception.PosterLockException
import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.logI
import com.zalneto.qhsdr.device.util.toInt
import java.util.concurrent.TimeoutException

class Poster(
    private val connector: IConnector,
    private val blueAgent: BlueAgent,
    looper: Looper = Looper.getMainLooper()
) : Handler(looper), CmdPosterLocker {

    /**
     * Set when an idle poster takes a request and cleared when that request ends; while it is set,
     * postRequest only enqueues.
     */
    @Volatile
    private var sending: Boolean = false

    private var lockTime: Long = 0

    private var lockedCmd: CommandType? = null

    private var lockedCmds: List<CommandType>? = null

    @Volatile
    private var locked: Boolean = false

    private var currentRequest: PostRequest? = null

    private val queue = PostQueue()
    private val msgSend = 1
    private val msgTimeout = 2
    private val msgReceive = 3
    private val msgLockWait = 5
    private val msgIdleLock = 6
    private val defaultWaitTime = 5 * 1000L
    private val msgUnlock = 4


    /**
     * Armed when a request arrives while another is in flight; after one minute without a send,
     * the queue is forced forward.
     */
    private fun scheduleLockTimeout() {
        removeMessages(msgLockWait)
        sendEmptyMessageDelayed(msgLockWait, 1 * 60 * 1000L)
    }

    /**
     * @return 0成功，1失败
     */
    private fun writeCallback(bs: ByteArray, request: PostRequest, waitResponse: Boolean): Int {
        // Returns 0 when the connector accepts the bytes and re-arms the timeout, using waitTime
        // or else 5000 ms. Returns 1 on failure, clears the in-flight request and reports
        // BleWriteException only if a response was expected.
        val result = connector.send(bs, waitResponse)
        if (result) {
            if (currentRequest != null) {
                removeMessages(msgTimeout)
                sendEmptyMessageDelayed(msgTimeout, request.waitTime ?: defaultWaitTime)
            }
            return 0
        } else {
            sending = false
            currentRequest = null
            if (waitResponse) {
                request.postError.invoke(BleWriteException(request.cmd))
            }
            return 1
        }
    }

    /**
     * Delivered as msgUnlock, so the unlock runs on the looper.
     */
    override fun scheduleUnlock(delay: Long) {
        sendEmptyMessageDelayed(msgUnlock, delay)
    }

    /**
     * Gives the current request's locker this poster so it can unlock later, and records what was
     * locked; requests without a locker change nothing.
     */
    @Synchronized
    fun lock() {
        val lock = currentRequest?.locker
        if (lock != null) {
            logD("lock....")
            lock.invoke(this)
            locked = true
            lockedCmd = currentRequest!!.cmd
            lockedCmds = currentRequest!!.responeCmds
        }
    }

    /**
     * The lock fields are cleared only when locked, but pending idle-lock and delayed-unlock
     * messages are always cancelled. The queue is not advanced.
     */
    @Synchronized
    override fun unlock() {
        if (locked) {
            locked = false
            lockedCmd = null
            lockTime = 0
            lockedCmds = null
        }
        removeMessages(msgIdleLock)
        removeMessages(msgUnlock)
    }

    /**
     * While locked, each unsolicited notification restarts a five-second countdown that ends in
     * IdleLockException and unlock.
     */
    private fun refreshIdleLock() {
        if (!locked) {
            return
        }
        removeMessages(msgIdleLock)
        sendEmptyMessageDelayed(msgIdleLock, defaultWaitTime)
    }

    private fun handleResponse(stack: BytesStack) {
        if (currentRequest != null) {
            // The two bytes after the leading 1 give the command value. A match with the request's
            // cmd or responeCmds completes the request; any other value is ignored, and the
            // request waits for its timeout.
            val cmd = stack.pop(2).toInt()
            if (currentRequest!!.cmd.value == cmd || (currentRequest!!.responeCmds != null && currentRequest!!.responeCmds?.contains(CommandType.fromValue(cmd)) == true)
            ) {
                sending = false
                if (currentRequest?.waitRespone == true) {
                    removeMessages(msgTimeout)
                }
                scheduleNext()
            }
        }
    }

    private fun parsePacket(bs: ByteArray) {
        val stack = BytesStack(bs)
        // Any exception while reading is reported to the current request, which is then ended so
        // the queue keeps moving.
        try {
            if (bs.isEmpty()) {
                return
            }
            val openType = stack.pop(1).toInt()
            if (openType == 1) {
                handleResponse(stack)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logE("onDataReceived error...." + bs)
            currentRequest?.postError?.invoke(e)
            sending = false
            removeMessages(msgTimeout)
            scheduleNext()
        }
    }


    private fun onTimeout() {
        // A timed-out WIFI_OPEN request is dropped without an error callback.
        currentRequest?.let { it ->
            if (it.cmd == CommandType.WIFI_OPEN) {
                sending = false
                scheduleNext()
                return
            }
            // On the first timeout, timeoutRetry goes from 0 to 1 and the post block runs again;
            // the second timeout falls through to TimeoutException.
            if (it.timeoutRetry < 1) {
                logD("tag ${currentRequest?.cmd} ,retry: ${currentRequest?.timeoutRetry}")
                it.timeoutRetry++
                it.post(blueAgent)
                return
            }
        }
        sending = false
        logD("tag ${currentRequest?.cmd} timeout.... isSending $sending ,retry: ${currentRequest?.timeoutRetry}")
        currentRequest?.postError?.invoke(TimeoutException("Send tag ${currentRequest?.cmd} timeout...."))
        scheduleNext()
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            msgSend -> {
                removeMessages(msgLockWait)
                popAndSend()
            }

            msgTimeout -> {
                onTimeout()
            }

            msgReceive -> {
                // The first byte is 1 here; the bytes reach the BlueAgent before being parsed.
                val bs = msg.obj as ByteArray
                logI("onDataReceived....cmd: " + ByteUtils.bytesToHexStr(bs))
                blueAgent.reviceBlueData(bs)
                parsePacket(bs)
            }

            msgUnlock -> {
                unlock()
            }

            msgLockWait -> {
                scheduleNext()
            }

            msgIdleLock -> {
                // Fires five seconds after the last unsolicited notification while the poster is
                // locked.
                currentRequest?.postError?.invoke(IdleLockException(currentRequest!!.cmd))
                unlock()
            }
        }
    }

    private fun isLockedFor(cmd: CommandType): Boolean {
        return false
    }

    private fun scheduleNext() {
        removeMessages(msgLockWait)
        removeMessages(msgSend)
        sendEmptyMessage(msgSend)
    }

    private fun popAndSend() {
        val request = queue.dequeue()
        if (request != null) {
            // Until connected, only HANDSHAKE goes out. Every other request fails with
            // DisconnectException and the next one is tried, which drains the queue.
            if (request.cmd != CommandType.HANDSHAKE && DeviceConnector.state() != DeviceConnectState.CONNECTED) {
                request.postError.invoke(DisconnectException(request.cmd))
                sending = false
                scheduleNext()
                return
            }
            if (isLockedFor(request.cmd)) {
                request.postError.invoke(PosterLockException(lockedCmd!!))
                return
            }
            currentRequest = request
            sending = true
            lock()
            blueAgent.setNoResponseWriteDataCallback {
                return@setNoResponseWriteDataCallback writeCallback(it, request, false)
            }
            blueAgent.setWriteData {
                // A write whose first byte is 3 is treated as expecting no response.
                return@setWriteData writeCallback(it, request, (it[0] != 3.toByte()))
            }
            request.post.invoke(blueAgent)
        }
    }


    fun postRequest(
        post: (blueAgent: BlueAgent) -> Unit,
        postSuccess: () -> Unit,
        postError: ((e: Exception) -> Unit),
        waitResponse: Boolean,
        tag: CommandType,
        locker: ((lock: CmdPosterLocker) -> Unit)?,
        responeCmds: List<CommandType>?,
        waitTime: Long?
    ) {
        if (isLockedFor(tag)) {
            postError.invoke(PosterLockException(lockedCmd!!))
            return
        }
        queue.enqueue(
            post,
            postSuccess,
            postError,
            waitResponse,
            tag,
            locker,
            responeCmds,
            waitTime
        )
        // Only a request arriving at an idle poster starts the loop; others wait in the queue and
        // arm the one-minute forced advance.
        if (!sending) {
            sending = true
            scheduleNext()
        } else {
            scheduleLockTimeout()
        }

    }


    /**
     * Removes all pending messages and posted callbacks, including queued postSuccess runnables,
     * then empties the queue.
     */
    fun reset() {
        unlock()
        removeCallbacksAndMessages(null)
        queue.clear()
        sending = false
    }

    fun onDataReceived(data: ByteArray) {
        if (data.isEmpty()) {
            return
        }
        if (data[0] != (1).toByte()) {//只有命令触发的通知需要走回调。其他的通知在这里只做通知回调，不做任何处理
            blueAgent.reviceBlueData(data)
            //这里刷新锁定的时间，避免超时
            refreshIdleLock()
        } else {
            obtainMessage(msgReceive, data).sendToTarget()
        }
    }

    fun onSendComplete() {
        if (!RecordFileManager.isSycning()) {
            logD("onSendComplete....")
        }
        // postSuccess is posted to the looper rather than called here. Only requests with
        // waitResponse false end at this point; others wait for a matching packet or a timeout.
        currentRequest?.let { request ->
            post {
                request.postSuccess.invoke()
            }
            if (!request.waitRespone) {
                sending = false
                removeMessages(msgTimeout)
                scheduleNext()
            }
        }

    }
}
