/*
 * Runs an Android service that links to the recording device over WiFi and downloads the files
 * queued in RecordFileManager.syncingFileList one at a time. Progress, completion and errors go to
 * LiveData. Depending on the notDelete flag, each finished file can also be deleted on the device.
 * Startup goes onCreate or onStartCommand, then scheduleConnect, then startConnect, then the
 * connector; onSuccessAction then starts network monitoring and checkAndSyncFile. Each finished or
 * failed download schedules the next checkAndSyncFile on healthChecker until no task is left, and
 * then stopWifiService shuts WiFi down. Failures pass through onErrorAction, which can retry or
 * delay; onError then reports FAILED, saves unfinished tasks, stops the service and restarts the
 * BLE link. Shared volatile flags and the shared hasStopped flag stop callbacks that arrive late
 * from acting once the service has stopped or finished.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.zalneto.qhsdr.core.WifiAgent
import com.zalneto.qhsdr.device.connector.wifi.ErrorCode
import com.zalneto.qhsdr.device.connector.wifi.SmartVoxWifiConnector
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnectErrorCode
import com.zalneto.qhsdr.device.util.DeviceNamePrefix
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logI
import com.zalneto.qhsdr.model.response.CleanFileRequestVo
import com.zalneto.qhsdr.model.response.FileDownloadRequestVo

// WiFi 同步文件
class WifiSyncFileService : SyncFileService() {


    /**
     * Both managers are assigned in onCreate, so the network callback and the monitoring methods
     * must not run before it.
     */
    private lateinit var wifiManager: WifiManager
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Set only by onSuccessAction; checkAndSyncFile does nothing while it is false.
     */
    @Volatile private var isConnected = false
    // 防止重复调用 startConnect
    @Volatile private var isConnecting = false
    /**
     * Set once the queue is empty; after that onError ignores errors and onSuccessAction skips
     * syncing, until restartIfNeeded clears it.
     */
    @Volatile private var isComplete = false
    /**
     * Connect errors are retried only after at least one successful connection in the current run;
     * restartIfNeeded resets it.
     */
    @Volatile private var hasEverConnected = false

    /**
     * With MAX_RETRY at 2, up to two reconnects follow connect errors; retry is reset only in
     * restartIfNeeded.
     */
    private val MAX_RETRY = 2
    private var retry = 0
    /**
     * Read from the "notDelete" intent extra; when true, downloaded files stay on the device.
     */
    var notDelete = false

    internal val wifiAgent = WifiAgent()

    /**
     * Keeps registerNetworkCallback and unregisterNetworkCallback paired, so neither runs twice.
     */
    @Volatile
    private var networkCallbackRegistered = false

    /**
     * Set by the "stop" intent; when set, a disconnect does not save interrupted tasks for
     * resuming.
     */
    @Volatile
    private var stopRequested = false

    /**
     * Holds the connect runnable that is still waiting, so a newer scheduleConnect can cancel it.
     */
    private var connectTask: Runnable? = null

    private lateinit var connector: SmartVoxWifiConnector 

    companion object {
        /**
         * Kept in the companion object, so it outlives a service instance; it starts true,
         * onCreate and scheduleConnect clear it, and stopWifiService sets it.
         */
        @Volatile
        var hasStopped = true // 是否已停止同步文件操作
    }

    /**
     * 监测wifi热点连接
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // While syncing, if the joined network's SSID (quotes stripped) is not a valid device
        // name, the sync fails through onError directly, with no retry path.
        override fun onAvailable(network: Network) {
            // 获取当前连接的 WiFi 信息
            val wifiInfo = wifiManager.connectionInfo
            logD("WifiMonitor", "连接到 SSID: ${wifiInfo.ssid}")

            if (RecordFileManager.wifiSyncState.value == WifiSyncState.SYNCING && !DeviceNamePrefix.isValidDeviceName(wifiInfo.ssid.replace("\"", ""))) {

                logD("WifiMonitor", "wifi 热点连接错误")

                onError(ErrorCode.WRONG_SSID, "wifi 热点自动切换到了错误的SSID")

           
            }
           
        }

        // Only logs; disconnects are handled by the connector's error callback.
        override fun onLost(network: Network) {
            logD("WifiMonitor", "WiFi 断开")
        }
    }

    // 统计当前同步列表的已下载大小
    private fun calculateCurrentProgress(): Long {
        val syncingList = RecordFileManager.syncingFileList

        val totalDownloaded = syncingList.sumOf { task ->
            when {
                task.isError -> 0L                            // 11-错误文件不计入
                task.isComplete -> task.fileInfo.fileSize     // 10-算全部完成
                else -> task.curLength                        // 01-算当前进度
            }
        }

        return totalDownloaded
    }

    /**
     * Includes errored tasks, so this total can stay above calculateCurrentProgress even after all
     * tasks end.
     */
    private fun calculateTotalSize(): Long {
        val syncingList = RecordFileManager.syncingFileList

        return syncingList.sumOf { task ->
            task.fileInfo.fileSize
        }
    }

    // 文件传输
    internal fun checkAndSyncFile() {

        if(!isConnected) return

        if(hasStopped) return

        // Saves the queue before each file, so a disconnect partway through can resume later.
        RecordFileManager.persistUnfinishedTasks()

        val syncFileLiveData = RecordFileManager.syncFileLiveData

        val syncTask = RecordFileManager.syncingFileList.firstOrNull { !it.isComplete && !it.isError }

        logD("checkSyncTask .... $syncTask")

        // A list of five with the first two finished gives index 3 and currentIndex 5 for the
        // notification.
        val currentIndex = RecordFileManager.syncingFileList.size

        val index: Int = if (syncTask != null) {
            RecordFileManager.syncingFileList.indexOf(syncTask) + 1 // +1 因为 indexOf 返回的是 0 基础的索引
        } else {
            0
        }

        if (syncTask != null) {

                    RecordFileManager.wifiSyncState.postValue(WifiSyncState.SYNCING)

                    updateNotification(index, currentIndex)

                    // Uses the header/progress/footer protocol of downFile2 for the T240 model and
                    // the single-response downFile otherwise.
                    if (DeviceSettingsManager.isT240()) {
                        downFile2(syncTask, syncFileLiveData)
                    } else {
                        downFile(syncTask, syncFileLiveData)
                    }
        } else {

            // An empty list also ends here and reports COMPLETE right away.
            syncFileLiveData.postValue(SyncFileStatus(0, SyncStatus.COMPLETE, 0, 0, taskList = RecordFileManager.syncingFileList))

            logD("wifi sync complete....")

            // Set before WiFi is stopped, so the disconnect error that follows is ignored by
            // onError.
            isComplete = true

            RecordFileManager.wifiSyncState.postValue(WifiSyncState.COMPLETE)

            stopWifiService()
        }
    }


    private fun downFile(task: SyncTask, data: MutableLiveData<SyncFileStatus>) {
        // docDir!! throws if RecordFileManager.docDir is null.
        val fileDownloadVo = FileDownloadRequestVo(task.fileInfo.sessionId , 0, task.fileInfo.fileSize, RecordFileManager.docDir!!)
        wifiAgent.downFile(fileDownloadVo, { response ->
            println("下载进度：${response.process}%, 已下载：${response.saveDataLen}, dataLen:${response.dataLen}")

            // Progress that arrives after a stop is dropped, so it cannot overwrite the final
            // status.
            if (!hasStopped) {
                task.curLength = response.dataLen
                data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.PROGRESS, response.dataLen, fileDownloadVo.fileSize, taskList = RecordFileManager.syncingFileList))
            }

        }, { response ->
            logD("下载完成：$response")
            // Code 0 means success; any other code marks this task errored so the queue moves on.
            if (response.code == 0) {

                task.isComplete = true

                data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.COMPLETE, task.fileInfo.fileSize, task.fileInfo.fileSize, taskList = RecordFileManager.syncingFileList))

                // The deletion is confirmed locally without waiting for the device's reply, which
                // is only logged.
                if(!notDelete) {
                    wifiAgent.deleteFile(
                        CleanFileRequestVo(
                            task.fileInfo.sessionId.toLong(),
                            0
                        )
                    ) {
                        logD("deleteFile $it")
                    }

                    RecordFileManager.updateConfirmDeletedFiles(task.fileInfo.sessionId.toString())
                }
            } else {
                // An errored task is skipped by the next checkAndSyncFile, so one bad file does
                // not block the rest.
                task.isError = true
                task.errorCode = response.code
                task.errorMsg = response.message
                data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.ERROR, 0, task.fileInfo.fileSize, response.code, taskList = RecordFileManager.syncingFileList))
            }

            // The next file starts 500 ms later on the main looper; onDestroy and onSuccessAction
            // cancel it by clearing the handler.
            healthChecker.postDelayed({
                checkAndSyncFile()
            }, 500)
        })
    }


    /**
     * Gets the outcome through four callbacks: the header status, progress, the footer for
     * success, and onError for transport failures.
     */
    private fun downFile2(task: SyncTask, data: MutableLiveData<SyncFileStatus>) {


        // 构建下载文件的请求参数
        val sessionId = task.fileInfo.sessionId
        val fileSize = task.fileInfo.fileSize
        val downloadDir = RecordFileManager.docDir

        wifiAgent.downFile2(
            sessionId = sessionId,
            fileSize = fileSize,
            docDir = downloadDir,
            statusCallback = { fileHeader ->
                // 下载开始回调
                if (fileHeader.status != 0) {
                    // A nonzero header status marks the task errored with a fixed message covering
                    // statuses 1 to 3. checkAndSyncFile runs before ERROR is posted, so the next
                    // file is already requested.
                    task.isError = true
                    task.errorCode = fileHeader.status
                    task.errorMsg = "1：文件系统错误；2：文件不存在；3：文件中断；"

                    checkAndSyncFile()

                    data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.ERROR, 0, task.fileInfo.fileSize, fileHeader.status, taskList = RecordFileManager.syncingFileList))

                } else {
                    data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.START, 0, task.fileInfo.fileSize, fileHeader.status, taskList = RecordFileManager.syncingFileList))

                    logD("start sync file ....")
                }
            },
            progressCallback = { saveLen, totalLen ->
                // 下载进度回调
                logI("sync file progressCallback ${saveLen} ${totalLen} ....")

                if(!hasStopped) {
                    // saveLen is kept as curLength so calculateCurrentProgress counts partial
                    // data.
                    task.curLength = saveLen.toLong()
                    data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.PROGRESS, saveLen, totalLen, taskList = RecordFileManager.syncingFileList))
                }
            },
            completeCallback = { fileFooter ->


                logD("sync file complete....")


                // --- 下载完成处理 ---

                // 1. 更新任务状态
                task.isComplete = true

                // 2. 发布最终成功状态
                data.postValue(SyncFileStatus(
                    task.fileInfo.sessionId,
                    SyncStatus.COMPLETE,
                    task.fileInfo.fileSize,
                    task.fileInfo.fileSize,
                    taskList = RecordFileManager.syncingFileList
                ))

                // 3. 同步完成后删除设备上的源文件
                if(!notDelete) {
                    wifiAgent.deleteFile(
                        CleanFileRequestVo(
                            task.fileInfo.sessionId.toLong(),
                            0
                        )
                    ) {
                        logD("deleteFile $it")
                    }

                    RecordFileManager.updateConfirmDeletedFiles(task.fileInfo.sessionId.toString())
                }

                healthChecker.postDelayed({
                    checkAndSyncFile()
                }, 500)

            },
            onError = { errorCode, errorMsg ->
                if(!hasStopped) {
                    // 延迟 2 秒后标记错误并继续下一个文件
                    healthChecker.postDelayed({
                        task.isError = true
                        task.errorCode = errorCode
                        task.errorMsg = errorMsg

                        data.postValue(SyncFileStatus(task.fileInfo.sessionId, SyncStatus.ERROR, task.fileInfo.fileSize, task.fileInfo.fileSize, taskList = RecordFileManager.syncingFileList))

                        checkAndSyncFile()
                    },2000)
                }

            },
            0
        )

    }

    /**
     * The connector's failure callback. After a stop it just ends the service. On DISCONNECT it
     * saves unfinished work, waits 8 s and then reports. Connect timeout, connect error or unknown
     * failure retry while retry < MAX_RETRY, but only if a connection had succeeded before. Every
     * other case reports at once. Example: a first-ever timeout fails at once; after one good
     * session, two timeouts reconnect and a third fails.
     */
    private val onErrorAction: (Int, String) -> Unit = { code, msg ->

            isConnected = false
            isConnecting = false

            logD("wifi sync service onError...." + code + ", " +  msg + ", " + hasStopped)

            if (hasStopped) {
                stopSelf()
            } else if(code == ErrorCode.DISCONNECT) { // 保存未完成的任务，延迟后再报错
                if (!stopRequested && !isComplete) {
                    RecordFileManager.markInterruptedTasksPending()
                    RecordFileManager.persistUnfinishedTasks()
                }
                // onError checks isComplete and hasStopped again when this fires, so a sync that
                // finished or stopped in the 8 s reports nothing.
                healthChecker.postDelayed({
                    onError(code, msg)
                }, 8000)
            } else if((code == ErrorCode.CONNECT_TIMEOUT || code == ErrorCode.CONNECT_ERROR || code == WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_UNKNOWN) && retry < MAX_RETRY) {
            
            // 这些错误允许重试
            // 如果已经有连接过再重试
            if (hasEverConnected && !hasStopped) {
                    retry++
                    startConnect()
                } else {
                    // 第一次连接失败，直接报错
                    onError(code, msg)
                }
            } else {
                onError(code, msg)
            }
    }

    /**
     * Ends a failed sync. It sets the code and message on the shared FAILED state, posts it, and
     * saves interrupted tasks. It then calls onDeviceReconnected, stops the service and restarts
     * BLE.
     */
    private fun onError(code: Int = 0, msg: String = "") {
        if(isComplete) return // 同步完成后不产生错误

        if(hasStopped) return

        val errorState = WifiSyncState.FAILED
        errorState.errorCode = code
        errorState.errorMsg = msg

        RecordFileManager.wifiSyncState.postValue(errorState)

        RecordFileManager.markInterruptedTasksPending()
        RecordFileManager.persistUnfinishedTasks()

        RecordFileManager.onDeviceReconnected()

        stopSelf()

        startBle()
    }

    /**
     * On connect, clears pending handler work, such as a delayed disconnect report, before it
     * watches the network and starts downloading.
     */
    private val onSuccessAction: () -> kotlin.Unit = {
        logD("wifi socket connected....")
        isConnecting = false
        if (!isComplete) {
            hasEverConnected = true  // ← 成功后标记，允许后续重试
            isConnected = true
            healthChecker.removeCallbacksAndMessages(null)
            startMonitoring()
            checkAndSyncFile()
        }
    }

    /**
     * Empty; this service downloads only through checkAndSyncFile.
     */
    override fun syncAllFile(index: Int) {

    }

    /**
     * Clears the shared hasStopped, which a previous instance may have left true, then schedules
     * the first connect after 5 s.
     */
    override fun onCreate() {
        super.onCreate()
        hasStopped = false
        stopRequested = false

        SmartVox.appContext = applicationContext

        wifiManager =
            getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        logD("wifi sync service onCreate....")

        wifiAgent.token = DeviceBindManager.getToken()

        // Whenever wifiAgent calls this, the service ends and the BLE link is restarted.
        wifiAgent.stopWifiCallback = { stopResponse ->
            logD("stopWifi $stopResponse")
            stopSelf()
            startBle()
        }

        // Created after the token is set; the connector is given the same wifiAgent that is used
        // for downloads.
        connector = SmartVoxWifiConnector(this, wifiAgent)

        // 开启流程
        RecordFileManager.wifiSyncState.postValue(WifiSyncState.CONNECTING)
        scheduleConnect(5000)
    }

    /**
     * Cancels all delayed work, stops the connector and monitoring, resets the state to UNKNOWN
     * and restarts BLE.
     */
    override fun onDestroy() {
        logD("wifi sync service onDestroy....")
        healthChecker.removeCallbacksAndMessages(null)
        connector.stop()
        stopMonitoring()
        isConnected = false
        isConnecting = false
        networkCallbackRegistered = false
        RecordFileManager.wifiSyncState.postValue(WifiSyncState.UNKNOWN)

        // 断开后手动重新检测/启动设备连接的流程
        startBle()

        super.onDestroy()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }
    
    /**
     * Runs all delayed steps (connect, next file, delayed errors, stop timeout) on the main
     * thread, so they run one at a time.
     */
    val healthChecker = Handler(Looper.getMainLooper())

    /**
     * A "stop" extra clears resume data and saved tasks, stops WiFi, posts COMPLETE and asks not
     * to be restarted. Otherwise it reads notDelete and reconnects if needed. A null intent skips
     * both.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent != null) {
            if(intent.getBooleanExtra("stop", false)) {
                stopRequested = true
                RecordFileManager.clearPendingResume()
                RecordFileManager.clearPersistedTasks()
                stopWifiService()
                RecordFileManager.wifiSyncState.postValue(WifiSyncState.COMPLETE)
                return START_NOT_STICKY
            }
            notDelete = intent.getBooleanExtra("notDelete", false)
            stopRequested = false
            restartIfNeeded()
        }


        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Does nothing while connected, or while a connect is in progress and not stopped; otherwise
     * it resets all flags and reconnects after 1 s.
     */
    private fun restartIfNeeded() {
        if (isConnected) return

        if (isConnecting && !hasStopped) return

        hasStopped = false
        isComplete = false
        retry = 0
        logD("wifi sync service restart connect flow....")
        healthChecker.removeCallbacksAndMessages(null)
        connector.stop()
        stopMonitoring()
        networkCallbackRegistered = false
        hasEverConnected = false
        isConnecting = false

        RecordFileManager.wifiSyncState.postValue(WifiSyncState.CONNECTING)
        scheduleConnect(1000)
    }

    /**
     * Cancels any connect that is still waiting, so repeated calls lead to a single startConnect.
     */
    private fun scheduleConnect(delayMs: Long) {
        hasStopped = false
        connectTask?.let { healthChecker.removeCallbacks(it) }

        val task = Runnable {
            connectTask = null
            startConnect()
        }
        connectTask = task
        healthChecker.postDelayed(task, delayMs)
    }

    /**
     * Restarts the BLE link only when a device name is known and DeviceConnector is not connected
     * yet.
     */
    private fun startBle() {
        val name = DeviceSettingsManager.deviceInfo.deviceId?.deviceName
        if (name != null) {
            healthChecker.post {
                if (!DeviceConnector.isConnected()) {
                    DeviceConnector.start(name)
                }
            }
        }

    }

    /**
     * Returns early once stopped, so a delayed connect that fires after a stop does nothing.
     */
    private fun startConnect() {
        if (hasStopped) {
            return
        }
        isConnecting = true
        RecordFileManager.wifiSyncState.postValue(WifiSyncState.CONNECTING)
        logD("wifi sync service start connect wifi....")

        connector.start(onSuccessAction, onErrorAction)
    }

    /**
     * 开始监测 wifi state
     */
    fun startMonitoring() {
        if (!this.networkCallbackRegistered){
            networkCallbackRegistered = true
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            connectivityManager.registerNetworkCallback(request, this.callback)
        }
    }

    /**
     * 结束监听
     */
    fun stopMonitoring() {
        if (networkCallbackRegistered) {
            networkCallbackRegistered = false
            connectivityManager.unregisterNetworkCallback(this.callback)
        }
    }

    /**
     * Asks the device to stop WiFi and ends the service when it replies. If no reply comes, a 3 s
     * fallback does the same, as long as hasStopped has not been cleared in the meantime.
     */
    private fun stopWifiService() { 
        hasStopped = true
        isConnected = false

        wifiAgent.stopWifi { result ->
            logD("stopWifi $result")
            stopSelf()
            startBle()
        }

        healthChecker.postDelayed({
            if (hasStopped) {
                logD("stopWifi response timeout, force stop service....")
                stopSelf()
                startBle()
            }
        }, 3000)
    }
}
