/*
 * Stores each reported transferred length in the task's curLength.
 */
package com.zalneto.qhsdr.device

/**
 * 文件同步 — 进度回调
 */
private class SyncProgressCallback(
    private val syncTask: SyncTask
) : (Long, Long) -> Unit {
    override fun invoke(length: Long, total: Long) {
        syncTask.curLength = length
    }
}
