/*
 * Lets a request's locker release the lock now or after a delay.
 */
package com.qihoo.smartvox.device

interface CmdPosterLocker {
    fun unlock()
    fun scheduleUnlock(time: Long)
}
