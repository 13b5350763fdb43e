/*
 * A FIFO of PostRequest objects whose methods all synchronize on the queue instance, so caller
 * threads and the Poster's looper can enqueue and dequeue at the same time. enqueue packs its
 * arguments into a PostRequest with timeoutRetry starting at 0, and dequeue takes the oldest
 * entry.
 */
package com.qihoo.smartvox.device

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent

class PostQueue {
    private val requests: MutableList<PostRequest> = mutableListOf()

    @Synchronized
    fun enqueue(
        post: (blueAgent: BlueAgent) -> Unit,
        postSuccess: () -> Unit,
        postError: ((e: Exception) -> Unit),
        waitResponse: Boolean,
        tag: CommandType,
        locker: ((lock: CmdPosterLocker) -> Unit)? = null,
        responeCmds: List<CommandType>? = null,
        waitTime: Long? = null
    ) {
        requests.add(
            PostRequest(
                post,
                postSuccess,
                postError,
                waitResponse,
                tag,
                locker,
                responeCmds,
                waitTime,
            )
        )
    }

    @Synchronized
    fun clear() {
        requests.clear()
    }

    @Synchronized
    fun dequeue(): PostRequest? {
        // Returns null on an empty queue, which popAndSend treats as nothing to send.
        return if (requests.isEmpty()) null else requests.removeAt(0)
    }
}
