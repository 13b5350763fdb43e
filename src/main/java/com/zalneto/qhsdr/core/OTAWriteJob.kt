/*
 * Tracks whether a coroutine Job is active: setJob stores the job and marks it running, while
 * cancel cancels it and sets a canceled flag that nothing resets.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD

import kotlinx.coroutines.Job

class OTAWriteJob {
    @Volatile
    private var isRunning = false
    private var job : Job? = null
    private var canceled = false

    var uid = 0

    @Synchronized
    fun cancel(){
        isRunning = false

        job?.cancel()
        canceled = true

        logD(" job  :${hashCode()}...cancel")
    }

    @Synchronized
    fun isRunning():Boolean{
        // Returns false once cancel has run, even if setJob is called again afterwards.
        return isRunning && !canceled
    }

    fun setJob(job: Job){
        this.job = job
        isRunning = true
        logD(" setJob :${hashCode()}...cancel")
    }
}
