/*
 * Captures every argument for StartWifiSyncServiceCallback.openWifi up front. The call can then
 * run later as a no-argument callback, as it does when passed to
 * RecordFileManager.initSyncAllTask.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import com.zalneto.qhsdr.core.BlueAgent

internal class OpenWifiAfterInit(
    private val agent: BlueAgent,
    private val onComplete: () -> Unit,
    private val context: Context,
    private val title: String?,
    private val description: String?,
    private val res: Int,
    private val notDelete: Boolean,
    private val onError: (Exception) -> Unit
) : () -> Unit {
    override fun invoke() {
        StartWifiSyncServiceCallback.openWifi(
            agent, onComplete, context, title, description, res, notDelete, onError
        )
    }
}
