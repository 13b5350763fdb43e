/*
 * Asks the agent to open Wi-Fi on the device and, right after issuing that request rather than in
 * its reply, stops recording sync. A zero status in the openWifi reply resets pending task errors
 * and the current syncing session, calls onComplete, then starts the Wi-Fi sync service with the
 * title, description, resource and notDelete flag. Any other status reaches onError as an
 * SVException carrying that status.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.util.logD

internal class WifiSyncStart(
    private val onComplete: () -> Unit,
    private val context: Context,
    private val title: String,
    private val description: String,
    private val res: Int,
    private val notDelete: Boolean,
    private val onError: (Exception) -> Unit
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        openWiFi(agent, onComplete, context, title, description, res, notDelete, onError)
        agent.stopRecordingSync {}
    }

    private fun openWiFi(
        agent: BlueAgent,
        onComplete: () -> Unit,
        context: Context,
        title: String,
        description: String,
        res: Int,
        notDelete: Boolean,
        onError: (Exception) -> Unit
    ) {
        logD("startWifiSyncService start openWifi...")
        agent.openWifi {
            if (it.status == 0) {
                RecordFileManager.resetPendingSyncTaskErrors()
                RecordFileManager.syncingSessionId = 0
                // onComplete runs before the sync service is started, so callers are notified
                // ahead of startWifiSyncService.
                onComplete()
                RecordFileManager.startWifiSyncService(context, title, description, res, notDelete)
            } else {
                onError(SVException(it.status, "device response error $it"))
            }
        }
    }
}
