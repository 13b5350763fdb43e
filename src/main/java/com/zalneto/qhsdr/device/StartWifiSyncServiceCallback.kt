/*
 * Starts a Wi-Fi file sync once a BlueAgent is available. It either builds a fresh task list
 * through RecordFileManager.initSyncAllTask or reuses the cached tasks. Both paths end in
 * openWifi, which starts the sync service only when the device answers with status 0. Shared
 * RecordFileManager state (syncingFileList, syncingSessionId) is changed along the way.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.util.logD

internal class StartWifiSyncServiceCallback(
    private val syncingFileListCache: List<SyncTask>,
    private val onError: (Exception) -> Unit,
    private val onComplete: () -> Unit,
    private val context: Context,
    private val title: String?,
    private val description: String?,
    private val res: Int,
    private val notDelete: Boolean
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        // An empty cache leaves nothing to resume, so a new list is built and opening Wi-Fi is
        // handed to initSyncAllTask as its second callback.
        if (syncingFileListCache.isEmpty()) {
            RecordFileManager.initSyncAllTask(
                InitSyncErrorForwarder(onError),
                OpenWifiAfterInit(
                    agent,
                    onComplete,
                    context,
                    title,
                    description,
                    res,
                    notDelete,
                    onError
                )
            )
        } else {
            // reuse the cached tasks with their error state cleared
            syncingFileListCache.forEach { task ->
                task.apply {
                    isError = false
                    errorCode = 0
                    errorMsg = ""
                }
            }
            logD("startWifiSyncService syncingFileListCache $syncingFileListCache")
            // Appends the cached tasks after any tasks already in the shared list.
            RecordFileManager.syncingFileList.addAll(syncingFileListCache)
            openWifi(
                agent,
                onComplete,
                context,
                title,
                description,
                res,
                notDelete,
                onError
            )
        }
        // Sent as soon as the branch above returns, whether or not Wi-Fi has opened yet; its
        // response is ignored.
        agent.stopRecordingSync(StopRecordingSyncCallback)
    }

    companion object {
        internal fun openWifi(
            agent: BlueAgent,
            onComplete: () -> Unit,
            context: Context,
            title: String?,
            description: String?,
            res: Int,
            notDelete: Boolean,
            onError: (Exception) -> Unit
        ) {
            logD("startWifiSyncService start openWifi...")
            agent.openWifi {
                // On status 0, onComplete runs before the sync service starts, and a null title or
                // description becomes an empty string.
                if (it.status == 0) {
                    RecordFileManager.syncingSessionId = 0
                    onComplete()
                    RecordFileManager.startWifiSyncService(
                        context,
                        title ?: "",
                        description ?: "",
                        res,
                        notDelete
                    )
                } else {
                    // Any other status skips both onComplete and the service, and the raw status
                    // goes into the SVException.
                    onError(SVException(it.status, "device response error $it"))
                }
            }
        }
    }
}
