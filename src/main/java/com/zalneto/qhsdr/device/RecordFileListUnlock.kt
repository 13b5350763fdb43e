/*
 * Schedules the given command locker to unlock after 10000 milliseconds, ten seconds.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.CmdPosterLocker

internal object RecordFileListUnlock : (CmdPosterLocker) -> Unit {

    override fun invoke(locker: CmdPosterLocker) {
        locker.scheduleUnlock(10 * 1000L)
    }
}
