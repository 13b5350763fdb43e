/*
 * Wraps the device SDK's binding, BLE scanning, recording and file-sync managers behind one
 * singleton that app code calls. Binding stores the SSN and token through BleUtils, and the
 * connect calls read them back, so a device must be bound before connectDevice does anything. The
 * recording calls share recordSessionId: pauseRecord needs it, resumeRecord can recover it from
 * RecordManager, and a successful stopRecord clears it. The sync start calls either hand new tasks
 * to RecordFileManager or append them to its running queue. setSyncFileCallback turns
 * RecordFileManager's LiveData events into totals, completed-id lists, percentages and download
 * rates, using syncRecoveryPending and currentSyncFile as state shared with the start calls.
 */
package com.zalneto.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.RecordDataCallback
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.RecordMode
import com.zalneto.qhsdr.device.RecordScene
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.SyncStatus
import com.zalneto.qhsdr.device.SyncTask
import com.zalneto.qhsdr.device.connector.ble.BleManager
import com.zalneto.qhsdr.device.connector.ble.OnDeviceFoundListener
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import com.zalneto.utils.model.CurrentTaskInfo
import com.zalneto.utils.model.SyncFileInfo
import com.zalneto.utils.model.SyncProgressInfo
import org.json.JSONObject

/**
 * Because this is an object, every field below is shared by all callers for the life of the
 * process.
 */
object RecordManagerUtils {

    /**
     * Looked up again on every access with the application context, so no BleManager reference is
     * held here.
     */
    private val bleManager: BleManager
        get() = BleManager.getInstance(SmartVox.appContext)

    /** 当前录制的 sessionId */
    private var recordSessionId: Int? = null

    /**
     * startRecordInternal does not store the session id from the start response, so callers pass
     * it in here; pauseRecord fails until it is set, while resumeRecord can fall back to
     * RecordManager.getSessionId().
     */
    fun setRecordSessionId(sessionId: Int?) {
        recordSessionId = sessionId
    }

    /**
     * Kept so that stopBleScan can unregister the same listener instance from BleManager.
     */
    private var deviceFoundListener: OnDeviceFoundListener? = null
    /**
     * Remembered so that the next setOnRecordingDataCallback can remove the previous callback from
     * RecordManager before adding a new one.
     */
    private var recordDataCallback: RecordDataCallback? = null

    /** WiFi接续已有同步任务时标记，同步回调中跳过一次ERROR上报 */
    private var syncRecoveryPending = false

    /** 当前正在同步中的文件信息（用于计算下载速率） */
    private var currentSyncFile: SyncFileInfo? = null

    private val fileList = ArrayList<Any>()

    /**
     * 通过 SSN 连接设备
     */
    fun connectDeviceBySn(sn: String, token: String) {
        // When no SSN is stored, the call only logs and returns, and the caller gets no signal of
        // the failure.
        if (!isDeviceBound()) {
            Log.d("RecordManagerUtils", "connectDevice: 未绑定设备")
            return
        }

        // Uses the sn and token passed in rather than the stored pair that connectDevice reads.
        DeviceBindManager.connectDevice(sn, token)
    }

    /**
     * 判断设备是否绑定
     */
    fun isDeviceBound(): Boolean {
        // Bound status comes only from whether BleUtils holds an SSN; releaseBle clears it, so
        // after a successful unbind this returns false.
        return BleUtils.hasSsn()
    }

    /**
     * 更新绑定的设备SSN，下次连接时将使用新的SSN进行连接
     */
    fun updateBleDevice(ssn: String) {
        // bind's success handler also writes through here, so a later connectDevice picks up the
        // new value.
        BleUtils.setSsn(ssn)
    }

    /**
     * 断开已连接的设备，不会清除绑定信息
     */
    fun disconnectDevice() {
        if (!isDeviceBound()) {
            Log.d("RecordManagerUtils", "stopConnectDevice: 未绑定设备")
            return
        }

        // Only the connection is dropped; the stored SSN and token stay, so connectDevice can
        // reconnect later.
        SmartVox.disconnect()
    }

    /**
     * 重新连接，使用存储的 SN 和 Token
     */
    fun connectDevice() {
        if (!isDeviceBound()) {
            Log.d("RecordManagerUtils", "connectDevice: 未绑定设备")
            return
        }

        // Reads the SSN and token that bind's success handler stored.
        DeviceBindManager.connectDevice(BleUtils.getSsn(), BleUtils.getToken())
    }

    /**
     * The callback is invoked exactly once: with a JSON string on success, or with null when no
     * device is connected, when readSettings reports an error, or when building the JSON throws.
     */
    fun getDeviceInfo(callback: (String?) -> Unit) {
        if (!DeviceConnector.isConnected()) {
            Log.d("RecordManagerUtils", "getDeviceInfo: 未连接设备")
            callback(null)
            return
        }

        DeviceSettingsManager.readSettings({
            try {
                val jsonObject = JSONObject().apply {
                    put("name", DeviceSettingsManager.deviceInfo.name)
                    put("sn", DeviceSettingsManager.deviceInfo.deviceId?.deviceName)
                    // A missing battery reading is reported as level 0 rather than omitted.
                    put("battery-level", DeviceSettingsManager.deviceInfo.battery?.level ?: 0)
                    // Missing storage info gives 0 for both free and total, so used is also 0.
                    val free = DeviceSettingsManager.deviceInfo.storageInfo?.free ?: 0
                    val total = DeviceSettingsManager.deviceInfo.storageInfo?.total ?: 0
                    put("storage-total", total)
                    // Used space is derived as total minus free, e.g. total 64000 and free 16000
                    // give storage-used 48000, in whatever unit the device reports.
                    put("storage-used", total - free)
                }

                val json = jsonObject.toString()
                Log.d("RecordManagerUtils", "getDeviceInfo: $json")
                callback.invoke(json)
            } catch (e: Exception) {
                Log.d("RecordManagerUtils", "getDeviceInfo: $e")
                callback.invoke(null)
            }
        }, {
            Log.d("RecordManagerUtils", "getDeviceInfo: $it")
            callback.invoke(null)
        })
    }

    ////////////////////// 绑定相关 ////////////////////////////////////////////////

    /**
     * 绑定设备
     */
    fun bind(
        ssn: String,
        token: String,
        onSuccess: ((String, String, String) -> Unit)?,
        onError: ((Int, String) -> Unit)?,
        force: Boolean = false
    ) {
        // On success the second value passed to this lambda is stored as the SSN and the caller's
        // token is stored with it, before the caller's onSuccess runs.
        DeviceBindManager.bind(ssn, token, { ok, msg, bindSsn ->
            Log.d("RecordManagerUtils", "onBindSuccess: $ok $msg $bindSsn")
            updateBleDevice(msg)
            BleUtils.setToken(token)

            onSuccess?.invoke(ok, msg, bindSsn)
        }, { code, msg ->
            Log.d("RecordManagerUtils", "onBindError: $code $msg")
            onError?.invoke(code, msg)
        }, force)
    }

    /**
     * 解绑设备
     */
    fun unbind(onSuccess: (() -> Unit)?, onError: ((Int) -> Unit)?, unbindType: Int = 0) {
        DeviceBindManager.unbind({
            Log.d("RecordManagerUtils", "onUnbindSuccess")
            // Clears the stored SSN and empties the token, so isDeviceBound returns false and the
            // connect calls return early until the next bind.
            releaseBle()
            BleUtils.setToken("")
            onSuccess?.invoke()
        }, {
            Log.d("RecordManagerUtils", "onUnbindError: $it")
            onError?.invoke(it)
        }, unbindType)
    }

    /**
     * 开始扫描蓝牙设备
     */
    fun startBleScan(deviceFoundListener: OnDeviceFoundListener) {
        // The listener is stored before it is registered, so stopBleScan can later remove this
        // same instance.
        this.deviceFoundListener = deviceFoundListener
        val manager = bleManager
        manager.addOnDeviceFoundListener(deviceFoundListener)
        manager.startScan()
    }

    fun stopBleScan() {
        // Scanning is stopped first and the listener detached afterwards; the field is then
        // cleared so a repeated stop does nothing more than stop the scan.
        bleManager.stopScan()
        deviceFoundListener?.let {
            bleManager.removeOnDeviceFoundListener(it)
        }
        this.deviceFoundListener = null
    }

    /**
     * 释放BLE 存储的SSN 下次将不再重新连接
     */
    fun releaseBle() {
        // Only the SSN is cleared here; unbind empties the token separately.
        BleUtils.clearSsn()
    }

    ////////////////////// 录制相关 ////////////////////////////////////////////////

    // 开始录制
    fun startRecord(
        mode: RecordMode = RecordMode.NORMAL,
        scene: RecordScene? = null,
        onSuccess: ((RecordingStartResponse) -> Unit),
        onError: ((Exception) -> Unit)
    ) {
        // Logs the sync flags and the caller's stack trace before any decision is made.
        logSyncState("startRecord")

        // When a WiFi sync is running it is stopped first, and recording starts after a fixed 3500
        // ms wait on the main looper rather than on a completion callback from the stop, so the
        // caller's callbacks arrive at least that much later.
        if (RecordFileManager.isWifiSyncing()) {
            logD("startRecord: wifi syncing active, stop wifi first before recording")
            RecordFileManager.stopWifiSyncService(SmartVox.appContext)

            // 延迟3.5秒后再开始录制
            Handler(Looper.getMainLooper()).postDelayed({
                startRecordInternal(mode, scene, onSuccess, onError)
            }, 3500)
            return;
        }

        startRecordInternal(mode, scene, onSuccess, onError)
    }

    private fun startRecordInternal(
        mode: RecordMode,
        scene: RecordScene?,
        onSuccess: ((RecordingStartResponse) -> Unit),
        onError: ((Exception) -> Unit)
    ) {
        // Any BLE sync is cancelled first with empty callbacks; its outcome is ignored and the
        // start request is sent right away without waiting for it.
        RecordFileManager.cancelSync({}, {})
        // The start response goes straight to onSuccess; the session id in it is not kept here, so
        // callers use setRecordSessionId.
        RecordManager.startRecord(mode, scene, {
            logD("startRecord device result: $it")
            Log.d("RecordManagerUtils", "onRecordStartSuccess: $it")
            onSuccess.invoke(it)
        }, {
            logD("startRecord error: $it")
            Log.d("RecordManagerUtils", "onRecordStartError: $it")
            onError.invoke(it)
        })
    }

    /**
     * 暂停录音
     */
    fun pauseRecord(
        onSuccess: ((RecordingPauseResponse) -> Unit),
        onError: ((Exception) -> Unit),
    ) {
        // Pause needs a session id already set; unlike resumeRecord it does not fall back to
        // RecordManager.
        if (recordSessionId == null) {
            Log.d("RecordManagerUtils", "pauseRecord: sessionId is null")
            onError.invoke(Exception("sessionId is null"))
            return
        }
        RecordManager.pauseRecord(
            sessionId = recordSessionId!!,
            onSuccess = {
                Log.d("RecordManagerUtils", "onRecordPauseSuccess: $it")
                onSuccess.invoke(it)
            }, onError = {
                Log.d("RecordManagerUtils", "onRecordPauseError: $it")
                onError.invoke(it)
            })
    }

    /**
     * 恢复录音
     */
    fun resumeRecord(
        onSuccess: ((RecordingResumeResponse) -> Unit),
        onError: ((Exception) -> Unit),
    ) {
        // 如果本地变量为null，尝试从RecordManager获取
        if (recordSessionId == null) {
            // The id read from RecordManager is written back to recordSessionId, so a later
            // pauseRecord can use it too; the read is tried a second time before resume fails with
            // "sessionId is null".
            recordSessionId = RecordManager.getSessionId()
            if (recordSessionId == null) {
                Log.d("RecordManagerUtils", "resumeRecord: sessionId is null, trying to sync record state")
                // 尝试再次获取record状态
                recordSessionId = RecordManager.getSessionId()
                if (recordSessionId == null) {
                    onError.invoke(Exception("sessionId is null"))
                    return
                }
            }
        }
        RecordManager.resumeRecord(
            sessionId = recordSessionId!!,
            onSuccess = {
                Log.d("RecordManagerUtils", "onRecordResumeSuccess: $it")
                onSuccess.invoke(it)
            }, onError = {
                Log.d("RecordManagerUtils", "onRecordResumeError: $it")

                onError.invoke(it)
            })
    }

    /**
     * 停止录音
     */
    fun stopRecord(
        onSuccess: ((RecordingEndResponse) -> Unit),
        onError: ((Exception) -> Unit),
    ) {
        // Stop needs no session id; a successful stop clears it so a later pause fails until a new
        // id is set, while on error the old id is kept.
        RecordManager.stopRecord({
            Log.d("RecordManagerUtils", "onRecordStopSuccess: $it")
            recordSessionId = null;
            onSuccess.invoke(it)
        }, {
            Log.d("RecordManagerUtils", "onRecordStopError: $it")
            onError.invoke(it)
        })
    }

    /**
     * 获取录音文件列表
     */
    fun getRecordFileList(
        onSuccess: ((List<SyncFileInfo>) -> Unit),
        onError: ((Exception) -> Unit)
    ) {
        RecordFileManager.requestRecordFileList({
            Log.d("RecordManagerUtils", "getRecordFileList: $it")

            // Each device file becomes a SyncFileInfo carrying whether it is syncing, a rate of 0,
            // the cached length and whether a local file exists; the results are then copied into
            // a new ArrayList for onSuccess.
            val list = it.item.map { fileInfo ->
                SyncFileInfo(
                    fileInfo,
                    RecordFileManager.isSycning(fileInfo.sessionId),
                    0,
                    RecordFileManager.getCachedFileLength(fileInfo.sessionId),
                    RecordFileManager.isFileExist(fileInfo.sessionId),
                    null
                )
            }

            val finalList = ArrayList<SyncFileInfo>()
            finalList.addAll(list)
            onSuccess.invoke(finalList)
        }, {
            Log.d("RecordManagerUtils", "getRecordFileListError: $it")
            onError.invoke(it)
        })
    }

    /**
     * 日志打印当前音频同步状态和调用堆栈
     */
    private fun logSyncState(source: String) {
        // Builds a one-line snapshot of the WiFi, BLE, connection, session and pending-resume
        // state, then logs the whole current stack so the caller can be traced.
        val state = "wifiSyncing=${RecordFileManager.isWifiSyncing()}, " +
                "bleSyncing=${RecordFileManager.isSycning()}, " +
                "connected=${DeviceConnector.isConnected()}, " +
                "recordSession=$recordSessionId, " +
                "pendingResume=${RecordFileManager.hasPendingResume()}"
        logD("[$source] called, $state")
        val stack = Thread.currentThread().stackTrace
        logD("[$source] stack:\n${stack.joinToString("\n") { "\tat $it" }}")
    }

    /**
     * 开始wifi同步服务
     * files 为空时接续已有的同步任务
     */
    fun startWifiSyncService(
        context: Context,
        title: String,
        description: String,
        port: Int,
        files: List<FileInfo>? = null,
        onError: ((Exception) -> Unit),
        onComplete: (() -> Unit),
        autoPurge: Boolean = true
    ) {
        logSyncState("startWifiSyncService, files=${files?.size}")
        // Reset on every start so that only the resume branch below can set it.
        syncRecoveryPending = false

        // Null or empty files means continue the current task: if a BLE sync is running it moves
        // to WiFi with null tasks and sets syncRecoveryPending so the observer swallows the next
        // ERROR; with no sync running the caller gets an error.
        if (files.isNullOrEmpty()) {
            // 已有同步任务在跑时，直接切换到WiFi继续同步
            if (RecordFileManager.isSycning()) {
                syncRecoveryPending = true
                RecordFileManager.startWifiSyncService(
                    context,
                    title,
                    description,
                    port,
                    null,
                    onError,
                    onComplete,
                    autoPurge
                )
            } else {
                onError.invoke(Exception("files is empty"))
            }
            return
        }

        // Each task starts from the cached length, so a partly downloaded file continues from its
        // saved offset.
        val syncTasks = files.map {
            SyncTask(
                fileInfo = it,
                curLength = RecordFileManager.getCachedFileLength(it.sessionId),
                isComplete = false
            )
        }

        // When WiFi sync is already running, only tasks whose sessionId is not queued are appended
        // and onComplete fires at once; e.g. queue {1,2} and files {2,3} add only 3, while files
        // {1,2} produce an error.
        if (RecordFileManager.isWifiSyncing()) {
            val syncSessionIds = RecordFileManager.syncingFileList.map { it.fileInfo.sessionId }.toSet()
            val newTasks = syncTasks.filter { !syncSessionIds.contains(it.fileInfo.sessionId) }

            if (newTasks.isNotEmpty()) {
                RecordFileManager.syncingFileList.addAll(newTasks)
                onComplete.invoke()
            } else {
                onError.invoke(Exception("所有文件的sessionId已在同步队列中"))
            }
        } else {
            // With no WiFi sync running, a new WiFi service starts with every task.
            RecordFileManager.startWifiSyncService(
                context,
                title,
                description,
                port,
                syncTasks,
                onError,
                onComplete,
                autoPurge
            )
        }
    }

    /**
     * 通过蓝牙开始同步文件
     */
    fun startBluetoothSyncService(
        files: List<FileInfo>,
        onError: ((Exception) -> Unit),
        onComplete: (() -> Unit),
    ) {
        logSyncState("startBluetoothSyncService, files=${files.size}")
        syncRecoveryPending = false

        // The checks run in this order: non-empty files, no WiFi sync running, device connected;
        // the first failing check calls onError and returns.
        if (files.isEmpty()) {
            Log.d("RecordManagerUtils", "startBluetoothSyncService: files is empty")
            onError.invoke(Exception("files is empty"))
            return
        }

        if (RecordFileManager.isWifiSyncing()) {
            Log.d("RecordManagerUtils", "startBluetoothSyncService: wifi syncing")
            onError.invoke(Exception("wifi syncing"))
            return
        }

        if (!DeviceConnector.isConnected()) {
            Log.d("RecordManagerUtils", "startBluetoothSyncService: device not connected")
            onError.invoke(Exception("device not connected"))
            return
        }

        val syncTasks = files.map {
            SyncTask(
                fileInfo = it,
                curLength = RecordFileManager.getCachedFileLength(it.sessionId),
                isComplete = false
            )
        }

        // While a BLE sync is running, new tasks are deduplicated by sessionId against its queue
        // in the same way as the WiFi path.
        if (RecordFileManager.isSycning()) {
            val syncSessionIds = RecordFileManager.syncingFileList.map { it.fileInfo.sessionId }.toSet()
            val newTasks = syncTasks.filter { !syncSessionIds.contains(it.fileInfo.sessionId) }

            if (newTasks.isNotEmpty()) {
                Log.d("RecordManagerUtils", "startBluetoothSyncService add")
                RecordFileManager.syncingFileList.addAll(newTasks)
                onComplete.invoke()
            } else {
                Log.d("RecordManagerUtils", "startBluetoothSyncService: 所有文件的sessionId都已在同步队列中")
                onError.invoke(Exception("所有文件的sessionId已在同步队列中"))
            }
        } else {
            Log.d("RecordManagerUtils", "startBluetoothSyncService start")
            // onComplete is passed to startSyncService and is also invoked right after the call,
            // signalling that the service was started.
            RecordFileManager.startSyncService(syncTasks, onError, onComplete)
            onComplete.invoke()
        }
    }

    /**
     * 取消同步
     */
    fun cancelSync(context: Context, onSuccess: (() -> Unit), onError: ((Exception) -> Unit)) {
        // A WiFi sync is stopped and reported as success at once; a BLE sync is cancelled only
        // while connected, and its persisted tasks are cleared on success; in any other case
        // success is reported with nothing to cancel.
        logSyncState("cancelSync")
        if (RecordFileManager.isWifiSyncing()) {
            RecordFileManager.stopWifiSyncService(context)
            onSuccess.invoke()
        } else if (RecordFileManager.isSycning() && DeviceConnector.isConnected()) {
            RecordFileManager.cancelSync({
                // 标记彻底取消，清除持久化任务
                RecordFileManager.clearPersistedTasks()
                onSuccess.invoke()
            }, onError)
        } else {
            onSuccess.invoke()
        }
    }

    /**
     * 设置同步文件回调
     */
    fun setSyncFileCallback(
        owner: LifecycleOwner,
        syncProgress: ((SyncProgressInfo) -> Unit),
        callback: ((SyncStatus, String, String, String, CurrentTaskInfo) -> Unit)
    ) {

        // The observer follows the owner's lifecycle; each call to this method adds another
        // observer to the same LiveData.
        RecordFileManager.syncFileLiveData.observe(owner) {

            Log.d("RecordManagerUtils", "setSyncFileCallback: $it")

            if (it.status == SyncStatus.COMPLETE) {

                // A sessionId of 0 is treated as having no current task, so the COMPLETE, ERROR
                // and CANCEL branches all drop such events.
                if (it.sessionId == 0) return@observe

                val totalValue = it.taskList.size.toString()

                // 将已完成的任务从任务列表中分离
                val (completedTasks, incompleteTasks) = it.taskList.partition { task ->
                    task.isComplete
                }

                // Completed tasks are reported as a comma-joined sessionId list, e.g. "101,102".
                val completeValue = completedTasks.map { task -> task.fileInfo.sessionId }
                    .joinToString(",")

                // 判断 incompleteTasks 是否为空
                if (incompleteTasks.isEmpty()) {
                    // 为空的时候处理逻辑
                    val syncProgressInfo = SyncProgressInfo(totalValue, totalValue, "100", "0")
                    // When every task is complete, a final 100% progress is sent with rate "0" and
                    // the total count in both count fields, e.g. 3 tasks give ("3","3","100","0").
                    syncProgress.invoke(syncProgressInfo)
                }

                // Only COMPLETE reads the stored file details; the failed-session field is passed
                // as an empty string here.
                val currentTaskInfo = buildTaskInfo(it.sessionId, it.total, true)
                callback.invoke(SyncStatus.COMPLETE, totalValue, completeValue, "", currentTaskInfo)
                // Clearing this makes the next PROGRESS event build a fresh rate baseline.
                currentSyncFile = null;

            } else if (it.status == SyncStatus.ERROR) {

                if (it.sessionId == 0) return@observe

                // WiFi接续同步后的首次ERROR不上报，复位当前任务的错误状态
                if (syncRecoveryPending) {
                    // The flag is consumed by exactly one ERROR: the matching task's error fields
                    // are reset and no callback fires for that event.
                    syncRecoveryPending = false

                    val currentSyncTask = it.taskList.find { task ->
                        task.fileInfo.sessionId == it.sessionId
                    }

                    currentSyncTask?.let { task ->
                        task.isError = false
                        task.errorCode = 0
                        task.errorMsg = ""
                    }

                    Log.d("RecordManagerUtils", "蓝牙切到WiFi异常复位:${RecordFileManager.syncingFileList}")
                } else {
                    // ERROR reports the task count, the ids of completed tasks and the failing
                    // sessionId.
                    val totalValue = it.taskList.size.toString()

                    val completedTasks = it.taskList.filter { task -> task.isComplete }
                    val completeValue = completedTasks.map { task -> task.fileInfo.sessionId }
                        .joinToString(",")

                    val currentTaskInfo = buildTaskInfo(it.sessionId, it.total, false)
                    callback.invoke(
                        SyncStatus.ERROR,
                        totalValue,
                        completeValue,
                        it.sessionId.toString(),
                        currentTaskInfo
                    )
                    currentSyncFile = null;
                }
            } else if (it.status == SyncStatus.CANCEL) {

                if (it.sessionId == 0) return@observe
                // CANCEL reports the same fields as ERROR and also skips reading file details.
                val totalValue = it.taskList.size.toString()

                // 筛选已完成的任务
                val completedTasks = it.taskList.filter { task -> task.isComplete }

                val completeValue = completedTasks.map { task -> task.fileInfo.sessionId }
                    .joinToString(",")

                val currentTaskInfo = buildTaskInfo(it.sessionId, it.total, false)
                callback.invoke(
                    SyncStatus.CANCEL,
                    totalValue,
                    completeValue,
                    it.sessionId.toString(),
                    currentTaskInfo
                )
                currentSyncFile = null;
            } else if (it.status == SyncStatus.START) {
                Log.d("RecordManagerUtils", "setSyncFileCallback: SyncStatus.START")
            } else if (it.status == SyncStatus.PROGRESS) {

                // The first PROGRESS event after a reset records the current time and offset as
                // the baseline; if the sessionId is not in the task list the event is dropped and
                // the next one tries again.
                if (currentSyncFile == null) {
                    currentSyncFile = it.taskList.find { task ->
                        task.fileInfo.sessionId == it.sessionId
                    }?.let { syncTask ->
                        SyncFileInfo(
                            syncTask.fileInfo,
                            RecordFileManager.isSycning(syncTask.fileInfo.sessionId),
                            0,
                            RecordFileManager.getCachedFileLength(syncTask.fileInfo.sessionId),
                            // 本地是否存在
                            RecordFileManager.isFileExist(syncTask.fileInfo.sessionId),
                            null
                        ).apply {
                            lastTime = System.currentTimeMillis()
                            lastOffset = it.curLength
                        }
                    }
                    if (currentSyncFile == null) {
                        Log.d("RecordManagerUtils", "setSyncFileCallback: not found sessionId: ${it.sessionId}")
                        return@observe
                    }
                }

                val curTime = System.currentTimeMillis()
                val curLength = it.curLength
                // Events less than 1000 ms after the baseline are dropped entirely, so progress is
                // reported at most about once a second.
                val deltaTimeMs = curTime - currentSyncFile!!.lastTime
                // 至少间隔一秒才更新下载速率
                if (deltaTimeMs < 1000) {
                    return@observe
                }

                val deltaLength = curLength - currentSyncFile!!.lastOffset
                logD("download ${deltaLength} bytes, cost ${deltaTimeMs} ms")
                // The rate is bytes per second, e.g. 524288 bytes over 2000 ms gives 262144; the
                // baseline then moves to this event.
                currentSyncFile!!.rate = (deltaLength * 1000 / deltaTimeMs.toDouble()).toInt()
                currentSyncFile!!.lastTime = System.currentTimeMillis()
                currentSyncFile!!.lastOffset = curLength

                // 已完成和未完成分离
                val (completeTasks, incompleteTasks) = it.taskList.partition { task -> task.isComplete }

                // Sizes are summed separately for completed and incomplete tasks; the current
                // file's offset is added to the completed part.
                var beginLen = 0L
                var endLen = 0L
                completeTasks.forEach { task -> beginLen += task.fileInfo.fileSize }
                incompleteTasks.forEach { task -> endLen += task.fileInfo.fileSize }

                // Overall percent is (completed sizes + offset) * 100 / all sizes, with integer
                // division, e.g. completed 3000, incomplete 7000 and offset 2000 give 50.
                val value = ((beginLen + curLength) * 100 / (endLen + beginLen)).toString()
                val totalValue = it.taskList.size.toString()
                // In PROGRESS this field is a count of completed tasks, whereas COMPLETE, ERROR
                // and CANCEL pass a list of sessionIds.
                val completeValue = completeTasks.size.toString()
                val rateValue = currentSyncFile!!.rate.toString()
                val progress = SyncProgressInfo(totalValue, completeValue, value, rateValue)
                syncProgress.invoke(progress)
            }
        }
    }

    /**
     * 构建同步状态信息
     * @param withFileInfo 是否读取文件详情信息
     */
    private fun buildTaskInfo(sessionId: Int, total: Long, withFileInfo: Boolean): CurrentTaskInfo {
        // With withFileInfo false, name, duration and md5 come from a default-constructed
        // RecordFileInfo; fileSize is taken from the event's total, and startTime is filled with
        // the sessionId string.
        val fileInfo = if (withFileInfo) RecordFileInfoUtils.getFileInfo(sessionId) else RecordFileInfo()
        return CurrentTaskInfo(
            sessionId = sessionId.toString(),
            fileSize = total.toString(),
            startTime = sessionId.toString(),
            name = fileInfo.name,
            duration = fileInfo.duration,
            md5 = fileInfo.md5,
        )
    }

    /**
     * 设置录制数据回调
     */
    fun setOnRecordingDataCallback(onRecordingDataCallback: RecordDataCallback) {
        // The previous callback is removed before the new one is registered, so at most one
        // callback set through this helper stays on RecordManager.
        recordDataCallback?.let {
            removeOnRecordingDataCallback(it)
        }
        recordDataCallback = onRecordingDataCallback
        RecordManager.setOnRecordingDataCallback(onRecordingDataCallback)
    }

    /**
     * 移除录制数据回调
     */
    fun removeOnRecordingDataCallback(onRecordingDataCallback: RecordDataCallback) {
        RecordManager.removeOnRecordingDataCallback(onRecordingDataCallback)
    }
}
