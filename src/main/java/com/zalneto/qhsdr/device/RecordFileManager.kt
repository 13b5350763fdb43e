/*
 * Copies recordings from a connected device into a download folder, either through Bluetooth
 * commands or by handing the work to a Wi-Fi service, and keeps the shared state for that work. A
 * queue of SyncTask entries is worked one file at a time: checkSyncTask picks the next usable task
 * and passes it to syncRecordingFile, which either finishes at once from a complete local file or
 * posts a file-header command. syncingSessionId marks the file in flight, isSyncingAll decides
 * whether the queue keeps advancing, and events reach the UI through syncFileLiveData and
 * wifiSyncState. Unfinished tasks are saved to preferences as "id:size" pairs, so
 * handleBleDisconnected and onDeviceReconnected can resume them, even after a restart.
 */
package com.zalneto.qhsdr.device

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.SessionListResponse
import java.io.File
import java.util.Collections
import kotlin.jvm.internal.Ref

object RecordFileManager {
    /**
     * Finished files are stored here as "<sessionId><fileType>" and partial data as
     * "<sessionId>.avo"; every path helper below builds names the same way.
     */
    val docDir: String = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "record_files").absolutePath
    /**
     * Extension of finished files; changing it changes which files isFileExist, getFilePath,
     * deleteSync and syncRecordingFile look at.
     */
    var fileType = ".mp3"
    /**
     * Per-file progress, completion, error and cancel events; most writers use postValue, so rapid
     * successive states may reach observers as only the last one.
     */
    val syncFileLiveData = MutableLiveData<SyncFileStatus>()

    /** Sets each status in turn on the main thread; postValue would keep only the last of them. */
    internal fun setSyncFileStatusesInTurn(vararg statuses: SyncFileStatus) {
        Handler(Looper.getMainLooper()).post { statuses.forEach { syncFileLiveData.value = it } }
    }
    /**
     * isWifiSyncing treats START, CONNECTING and SYNCING as active, and any of them blocks both
     * Bluetooth transfers and queue advancement.
     */
    val wifiSyncState = MutableLiveData<WifiSyncState>()

    /**
     * Runs on first access to the object, so the folder exists before any path built from docDir
     * is written.
     */
    init {
        // 初始化下载路径
        val file = File(docDir)
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    //正在同步文件的状态
    val syncingFileList: MutableList<SyncTask> = Collections.synchronizedList(mutableListOf())

    //正在同步文件的session ID
    var syncingSessionId = 0

    // 同步全部文件的标志
    @Volatile
    private var isSyncingAll = false

    private val handler = Handler(Looper.getMainLooper())

    var lastWifiStartTime = 0L

    // === 删除确认相关存储 ===
    private val sharedPreferences = SmartVox.appContext
        .getSharedPreferences("delete_confirm", Context.MODE_PRIVATE)
    /**
     * Holds a comma-joined list of session IDs marked for deletion; entries are compared as
     * strings.
     */
    private val PREF_KEY_CONFIRM_DELETED_FILES = "confirm_deleted_files"
    /**
     * Resume queue store, written by persistUnfinishedTasks and read by loadPersistedTasks.
     */
    private val pendingTasksPref = SmartVox.appContext.getSharedPreferences("sync_pending_tasks", Context.MODE_PRIVATE)
    /**
     * The value is "sessionId:fileSize" pairs joined by ';', for example "12:4096;15:800".
     */
    private val PREF_KEY_UNFINISHED_SYNC_TASKS = "unfinished_sync_tasks"

    @Volatile
    private var pendingResumeSessions: Set<Int> = emptySet()

    // === 删除确认相关方法 ===

    fun getConfirmDeletedFiles(): List<String> {
        val filesStr = sharedPreferences.getString(PREF_KEY_CONFIRM_DELETED_FILES, "")
        // A missing key and an empty value both give an empty list; dropping empty pieces removes
        // the leading "" that updateConfirmDeletedFiles produces, so ",5" reads back as ["5"].
        return filesStr?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
    }

    fun confirmDeleteFiles() {
        // Clearing writes an empty string instead of removing the key; getConfirmDeletedFiles
        // reads both cases as an empty list.
        sharedPreferences.edit {
            putString(PREF_KEY_CONFIRM_DELETED_FILES, "")
        }
    }

    fun updateConfirmDeletedFiles(sessionId: String) {
        val confirmFiles = getConfirmDeletedFiles()
        sharedPreferences.edit {
            // The whole list is rewritten with the new ID appended; from an empty list, session 5
            // is stored as ",5". An ID already present leaves the value unchanged.
            if (!confirmFiles.contains(sessionId)) {
                putString(
                    PREF_KEY_CONFIRM_DELETED_FILES,
                    confirmFiles.joinToString(",") + "," + sessionId
                )
            }
        }
    }

    private fun loadPersistedTasks(): List<SyncTask> {
        val raw = pendingTasksPref.getString(PREF_KEY_UNFINISHED_SYNC_TASKS, "") ?: return emptyList()
        if (raw.isEmpty()) {
            return emptyList()
        }
        val confirmDeletedSessions = getConfirmDeletedFiles()
        val tasks = mutableListOf<SyncTask>()
        raw.split(";").forEach { item ->
            val parts = item.split(":")
            // Malformed entries are skipped silently: a missing or extra ':', non-numeric parts,
            // or a session ID of zero or less. Zero is also the "nothing in flight" value of
            // syncingSessionId.
            if (parts.size != 2) {
                return@forEach
            }
            val sessionId = parts[0].toIntOrNull()
            val fileSize = parts[1].toLongOrNull()
            if (sessionId == null || fileSize == null || sessionId <= 0) {
                return@forEach
            }
            // A session marked for deletion is not resumed; its local files are removed instead.
            if (confirmDeletedSessions.contains(sessionId.toString())) {
                deleteSync(sessionId)
                return@forEach
            }
            // Sessions whose finished file already exists are dropped. Others resume with
            // curLength equal to the size of their .avo file, so 2048 cached bytes give curLength
            // 2048.
            if (!isFileExist(sessionId)) {
                tasks.add(
                    SyncTask(
                        fileInfo = FileInfo(sessionId, fileSize, 0),
                        curLength = getCachedFileLength(sessionId),
                        isComplete = false
                    )
                )
            }
        }
        return tasks
    }

    private fun restorePendingTasksFromDiskIfNeeded() {
        // Restoring happens only when nothing is pending and no in-memory task is unfinished, so a
        // live queue is never overwritten by the saved copy.
        if (pendingResumeSessions.isNotEmpty()) {
            return
        }
        val hasMemoryUnfinished = syncingFileList.any { !it.isComplete }
        if (hasMemoryUnfinished) {
            return
        }
        val restoredTasks = loadPersistedTasks()
        if (restoredTasks.isEmpty()) {
            // An empty result also removes the stored key, which drops entries that were
            // malformed, marked for deletion or already finished.
            clearPersistedTasks()
            return
        }
        // The queue is replaced under the list's own lock, so snapshotUnfinishedTasks never sees
        // it half filled.
        synchronized(syncingFileList) {
            syncingFileList.clear()
            syncingFileList.addAll(restoredTasks)
        }
        // Every restored session becomes pending, which lets onDeviceReconnected get past its
        // emptiness check.
        pendingResumeSessions = restoredTasks.map { it.fileInfo.sessionId }.toSet()
        logD("restore unfinished sync tasks from disk after restart: $pendingResumeSessions")
    }

    private fun snapshotUnfinishedTasks(): List<SyncTask> {
        // Iteration over a synchronized list has to hold its lock; filter copies the tasks under
        // that lock, so callers get a stable list.
        return synchronized(syncingFileList) {
            syncingFileList.filter { !it.isComplete }
        }
    }

    /**
     * Only unfinished tasks are reset, which makes checkSyncTask able to pick them again;
     * completed tasks keep their state.
     */
    fun resetPendingSyncTaskErrors() {
        syncingFileList.forEach { task ->
            if (!task.isComplete) {
                task.isError = false
                task.errorCode = 0
                task.errorMsg = ""
            }
        }
    }

    /**
     * Passes the job to SyncFileService through the extras "title", "desc", "res" and "notDelete";
     * the queue is not touched here.
     */
    fun startSyncAllService(
        context: Context,
        title: String,
        description: String,
        res: Int,
        notDelete: Boolean = false
    ) {
        logD("startSyncAllService ....")
        val serviceIntent = Intent(context, SyncFileService::class.java)
        serviceIntent.putExtra("title", title)
        serviceIntent.putExtra("desc", description)
        serviceIntent.putExtra("res", res)
        serviceIntent.putExtra("notDelete", notDelete)
        context.startService(serviceIntent)
    }

    fun startSyncService(
        files: List<SyncTask>,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit
    ) {
        // Any pending resume is dropped first so that onDeviceReconnected cannot start a second
        // run over the new queue. Exceptions raised while starting go to onError, not to the
        // caller.
        try {
            clearPendingResume()
            isSyncingAll = true
            syncingFileList.clear()
            syncingFileList.addAll(files)
            logD("syncAllFiles.... syncingFileList: $syncingFileList")
            checkSyncTask(onError, onComplete)
        } catch (e: Exception) {
            onError.invoke(e)
        }
    }

    private fun startSyncService(
        context: Context,
        sessionId: Int,
        fileSize: Long,
        title: String,
        description: String,
        res: Int,
        notDelete: Boolean = true
    ) {
        logD("startSyncService $sessionId")
        // Returns without any callback when disconnected; otherwise it delegates to syncAllFiles
        // with callbacks that only log.
        if (!DeviceConnector.isConnected()) {
            logD("startSyncService not connected")
            return
        }
        syncAllFiles(sessionId, { logD("startSyncService error: ${it.message}") }, { logD("startSyncService complete") })
    }

    fun startWifiSyncService(
        context: Context,
        title: String,
        description: String,
        res: Int,
        notDelete: Boolean = false
    ) {
        // Posted, not set, so isWifiSyncing reports true only once the main thread applies it.
        wifiSyncState.postValue(WifiSyncState.START)
        logD("startWifiSyncService ....")
        val serviceIntent = Intent(context, WifiSyncFileService::class.java)
        serviceIntent.putExtra("notificationTitle", title)
        serviceIntent.putExtra("notificationDesc", description)
        serviceIntent.putExtra("res", res)
        serviceIntent.putExtra("notDelete", notDelete)
        context.startService(serviceIntent)
    }

    fun stopWifiSyncService(context: Context) {
        logD("stopWifiSyncService....")
        val serviceIntent = Intent(context, WifiSyncFileService::class.java)
        // Stopping is signalled by a start intent carrying the "stop" extra, not by stopService.
        serviceIntent.putExtra("stop", true)
        context.startService(serviceIntent)
    }

    private fun stopSyncService() {
        val serviceIntent = Intent(SmartVox.appContext, SyncFileService::class.java)
        serviceIntent.putExtra("stop", true)
        // The "stop" intent is sent first, and then stopService is called on the same component.
        SmartVox.appContext.startService(serviceIntent)

        val serviceIntent2 = Intent(SmartVox.appContext, SyncFileService::class.java)
        SmartVox.appContext.stopService(serviceIntent2)
    }

    fun syncAllFiles(
        sessionId: Int = 0,
        onError: (Exception) -> Unit,
        onComplete: () -> Unit,
    ) {
        // sessionId is only logged here; the queue is filled from the device's whole file list.
        logD("syncAllFiles.... isSycning: ${isSycning()}")
        clearPendingResume()
        if (isSycning()) {
            // An active transfer is cancelled first, but the cancel's success callback is empty,
            // so the new run does not wait for the device to confirm.
            cancelSync({}) { logD("stopSyncAllFile error: " + it) }
        }
        // This is set before the list request returns, so the checkSyncTask call inside the
        // callback does not bail out.
        isSyncingAll = true
        initSyncAllTask(onError, {
            logD("syncAllFiles.... sessionId: $sessionId")
            checkSyncTask(onError, onComplete)
        })
    }

    internal fun initSyncAllTask(
        onError: (Exception) -> Unit,
        onComplete: (() -> Unit)
    ) {
        requestRecordFileList({
            // 初始化同步队列（仅当队列为空时）
            if (syncingFileList.isEmpty()) {
                syncingFileList.addAll(it.item.map { file ->
                    SyncTask(fileInfo = file, curLength = getCachedFileLength(file.sessionId), isComplete = false, errorCode = 0)
                })
            }
            logD("initSyncAllTask....$syncingFileList ")
            onComplete.invoke()
        }, { onError.invoke(it) })
    }

    internal fun checkSyncTask(
        onError: (Exception) -> Unit,
        onComplete: () -> Unit,
        isSyncAllFiles: Boolean = true
    ) {
        // Each call starts at most one file. During Wi-Fi sync, or after cancelSync or a
        // disconnect clears isSyncingAll, nothing advances and the queue is left as it is.
        if (isWifiSyncing()) {
            return
        }
        if (!isSyncingAll) {
            return
        }
        // The remaining "id:size" entries are saved before each file starts, so a restart can
        // restore them.
        persistUnfinishedTasks()
        // 获取下一个需要同步的文件
        val currentTask = syncingFileList.firstOrNull { !it.isComplete && !it.isError }
        logD("checkSyncTask .... $currentTask")
        if (currentTask != null) {
            // 开始或继续同步当前文件
            syncRecordingFile(currentTask.fileInfo.sessionId,
                currentTask.fileInfo.fileSize,
                FileStatusCallback(currentTask, onError, onComplete, true),
                { current, total ->
                    syncFileLiveData.postValue(SyncFileStatus(currentTask.fileInfo.sessionId, SyncStatus.PROGRESS, current, total, taskList = syncingFileList))
                },
                FileFooterCallback(true, onError, currentTask, onComplete),
                { err ->
                    logD("syncAll error....$currentTask, ${err.message}")
                    // On code -2 the session's local files are deleted and checkSyncTask is called
                    // again; other errors are only logged here.
                    if ((err as? SVException)?.code == -2) {
                        deleteSync(currentTask.fileInfo.sessionId)
                        checkSyncTask(onError, onComplete)
                    }
                }, true)
        }
    }

    fun requestRecordFileList(
        onSuccess: (SessionListResponse) -> Unit,
        onError: (Exception) -> Unit
    ): LiveData<SessionListResponse> {
        val dataFileList = MediatorLiveData<SessionListResponse>()

        // The new MediatorLiveData is passed to RecordFileListRequest with onSuccess and returned
        // to the caller before any response arrives.
        SmartVox.postCmd(RecordFileListRequest(dataFileList, onSuccess), RecordFileListDone, RecordFileListError(onError), true, CommandType.SESSION_LIST, RecordFileListUnlock)

        return dataFileList
    }

    fun syncRecordingFile(
        syncingSessionId: Int,
        fileSize: Long,
        onResponse: ((FileStatusResponse) -> Unit)? = null,
        onProgress: ((updateSize: Long, fileSize: Long) -> Unit)? = null,
        onFooter: ((FileFooterResponse) -> Unit)? = null, onError: ((Exception) -> Unit)? = null,
        skipComplete: Boolean = false) {
        logD("syncRecordingFile .... $syncingSessionId, syncingSessionId:${this.syncingSessionId}")
        // Calls for the session already in flight are ignored, and so are all calls during Wi-Fi
        // sync. The session is claimed before any file I/O, so a call that re-enters through
        // callbacks hits this guard.
        if (this.syncingSessionId != syncingSessionId && !isWifiSyncing()) {
            this.syncingSessionId = syncingSessionId

            // WIFI 同步已经拿到完整 mp3 时，蓝牙续传只做本地完成态回传，不再重复拉取整份文件。
            val existingFilePath = "$docDir/$syncingSessionId$fileType"
            val existingFile = File(existingFilePath)
            // With fileSize 5000, a 5000-byte local file completes here without a transfer, while
            // a 3000-byte file falls through and is deleted.
            if (existingFile.exists() && existingFile.length() >= fileSize) {
                logD("syncRecordingFile 本地已有完整文件(${existingFile.length()} 字节>=fileSize=$fileSize), 跳过蓝牙传输直接完成: $syncingSessionId")
                // A full progress event is posted first, then onFooter runs, then the queue entry
                // is marked complete; with skipComplete no COMPLETE event is posted here.
                syncFileLiveData.postValue(SyncFileStatus(syncingSessionId, SyncStatus.PROGRESS, fileSize, fileSize, taskList = syncingFileList))
                // Reset before the footer, which may request the next file past the same-session guard.
                this.syncingSessionId = 0
                // The footer is built locally from this session and 0; no device response is
                // involved.
                onFooter?.invoke(FileFooterResponse(syncingSessionId, 0))
                syncingFileList.firstOrNull { it.fileInfo.sessionId == syncingSessionId }?.let { it.isComplete = true }
                if (!skipComplete) {
                    syncFileLiveData.postValue(SyncFileStatus(syncingSessionId, SyncStatus.COMPLETE, fileSize, fileSize, taskList = syncingFileList))
                }
                return
            }
            // 文件不完整，删除后从头重新同步
            if (existingFile.exists()) {
                logD("syncRecordingFile 本地文件不完整(${existingFile.length()} 字节<fileSize=$fileSize), 删除后重新同步: $syncingSessionId")
                // Both the partial file and its .avo are deleted, so the transfer restarts from
                // byte zero instead of from the cached length.
                existingFile.delete()
                val existingDatFile = File("$docDir/$syncingSessionId.avo")
                existingDatFile.delete()
            }

            var curReceivedFileSize = 0L
            // The header command gets a fresh Ref.LongRef and wraps the optional callbacks so that
            // null ones are skipped.
            SmartVox.postCmd(SyncRecordingAgentAction(syncingSessionId, fileSize, onError, { onResponse?.invoke(it) }, skipComplete, Ref.LongRef(),
                { current, total -> onProgress?.invoke(current, total) }, { onFooter?.invoke(it) }),
                SyncRecordingNoopAction, SyncRecordingErrorAction(onError, syncingSessionId, fileSize), false, CommandType.FILE_HEADER)
        }
    }

    //清除所有文件
    fun clearAllFiles(
        onSuccess: () -> Unit,
        onError: ((Exception) -> Unit)
    ) {
        // Clears every file on the device through FILE_CLEAR with response filtering on; no local
        // files are removed here.
        SmartVox.postCmd(ClearAllFilesCallback(onSuccess), onError = onError, filterResponse = true, commandType = CommandType.FILE_CLEAR)
    }

    //删除某个文件
    fun deleteFile(sessionId: Int, onSuccess: (() -> Unit), onError: ((Exception) -> Unit)) {
        if (syncingSessionId == sessionId) {
            // Deleting the file in flight cancels the transfer first; on success the in-flight
            // marker is cleared and deleteFile re-enters, this time taking the plain delete
            // branch.
            cancelSync({ clearSyncingState(); deleteFile(sessionId, onSuccess, onError) }, onError)
        } else {
            SmartVox.postCmd(DeleteFileAgentCallback(sessionId, onSuccess), onError = onError, filterResponse = true, commandType = CommandType.RECEIVE_FILE_DELETE)
        }
    }

    //取消同步，通知设备取消所有的同步任务
    fun cancelSync(onSuccess: (() -> Unit), onError: ((Exception) -> Unit)) {
        clearPendingResume()
        // The flag drops before the cancel command is posted, so checkSyncTask calls made
        // afterwards start no new file; syncingSessionId is left as it is.
        isSyncingAll = false
        SmartVox.unlockPostCmd()
        SmartVox.postCmd(CancelSyncAgentCallback(onSuccess), NoOpCallback, onError, true, CommandType.SEND_FILE_DELETE_OR_RECEIVE_STOP_REC)
    }

    fun handleBleDisconnected() {
        val currentSessionId = syncingSessionId
        // With nothing in flight there is nothing to interrupt, and the call returns at once.
        if (currentSessionId == 0) {
            return
        }
        // This must run before the current task is flagged: markInterruptedTasksPending skips
        // tasks in error, and calling it later would leave the interrupted file out of the pending
        // set.
        markInterruptedTasksPending()
        isSyncingAll = false
        syncingSessionId = 0
        SmartVox.unlockPostCmd()
        val currentTask = syncingFileList.firstOrNull { it.fileInfo.sessionId == currentSessionId }
        if (currentTask != null) {
            currentTask.isComplete = false
            currentTask.isError = true
            // Code 3 is one of the two codes, 3 and -1, that onDeviceReconnected clears before it
            // resumes.
            currentTask.errorCode = 3
            currentTask.errorMsg = "蓝牙已断开，同步中断"
        }
        // The snapshot only filters on isComplete, so the task just flagged as an error is still
        // saved.
        persistUnfinishedTasks()
        val tempFilePath = "$docDir/$currentSessionId.avo"
        val tempFile = File(tempFilePath)
        // Only an empty .avo is removed, together with its .lost companion; a partial file that
        // holds data is kept.
        if (tempFile.exists() && tempFile.length() == 0L) {
            tempFile.delete()
            File("$docDir/$currentSessionId.avo.lost").delete()
        }
        // The ERROR event carries the task's last known length and size, or 0 for both when the
        // session is not in the queue.
        val curLength = currentTask?.curLength ?: 0L
        val fileSize = currentTask?.fileInfo?.fileSize ?: 0L
        syncFileLiveData.postValue(
            SyncFileStatus(
                currentSessionId,
                SyncStatus.ERROR,
                curLength,
                fileSize,
                3,
                "蓝牙已断开，同步中断",
                syncingFileList
            )
        )
    }

    fun hasPendingResume(): Boolean {
        return pendingResumeSessions.isNotEmpty()
    }

    fun clearPendingResume() {
        if (pendingResumeSessions.isNotEmpty()) {
            pendingResumeSessions = emptySet()
            logD("clear pending resume....")
        }
    }

    fun markInterruptedTasksPending() {
        // Tasks already in error are left out; when no task qualifies, the previous pending set
        // stays as it was instead of being cleared.
        val unfinishedTasks = syncingFileList.filter { !it.isComplete && !it.isError }
        val sessions = unfinishedTasks.map { it.fileInfo.sessionId }.toSet()
        if (sessions.isNotEmpty()) {
            pendingResumeSessions = sessions
            logD("mark interrupted tasks pending resume: $sessions")
        }
    }

    fun persistUnfinishedTasks() {
        // Each call overwrites the whole stored value; if 12 is finished and 15 (800 bytes) is
        // not, the stored value becomes "15:800". With no unfinished task the key is removed.
        val unfinishedTasks = snapshotUnfinishedTasks()
        if (unfinishedTasks.isEmpty()) {
            clearPersistedTasks()
            return
        }
        val raw = unfinishedTasks.joinToString(";") { task ->
            "${task.fileInfo.sessionId}:${task.fileInfo.fileSize}"
        }
        pendingTasksPref.edit().putString(PREF_KEY_UNFINISHED_SYNC_TASKS, raw).apply()
        logD("persist unfinished sync tasks: $raw")
    }

    fun clearPersistedTasks() {
        // The contains check avoids a write and a log line when nothing is stored.
        if (pendingTasksPref.contains(PREF_KEY_UNFINISHED_SYNC_TASKS)) {
            pendingTasksPref.edit().remove(PREF_KEY_UNFINISHED_SYNC_TASKS).apply()
            logD("clear persisted sync tasks....")
        }
    }

    fun onDeviceReconnected() {
        // Resuming needs four things: a pending set (possibly restored from disk), a connection,
        // no Bluetooth or Wi-Fi transfer in progress, and at least one pending session still
        // unfinished.
        restorePendingTasksFromDiskIfNeeded()
        if (pendingResumeSessions.isEmpty()) {
            return
        }
        if (!DeviceConnector.isConnected() || isSycning() || isWifiSyncing()) {
            return
        }
        val hasUnfinished = syncingFileList.any { it.fileInfo.sessionId in pendingResumeSessions && !it.isComplete }
        if (!hasUnfinished) {
            clearPendingResume()
            return
        }
        logD("auto resume interrupted sync after reconnect: $pendingResumeSessions")
        syncingFileList.forEach { task ->
            if (task.fileInfo.sessionId in pendingResumeSessions && task.isError && (task.errorCode == 3 || task.errorCode == -1)) {
                task.isError = false
                task.errorCode = 0
                task.errorMsg = ""
            }
        }
        // The pending set is cleared before the run starts, so a second reconnect event returns
        // early.
        clearPendingResume()
        isSyncingAll = true
        checkSyncTask(
            onError = { err ->
                logD("auto resume sync error: ${err.message}")
            },
            onComplete = {
                logD("auto resume sync complete")
            },
            isSyncAllFiles = false
        )
    }

    private fun startWifiSyncService(
        context: Context,
        title: String,
        description: String,
        res: Int,
        onError: (e: Exception) -> Unit,
        onComplete: () -> Unit,
        notDelete: Boolean = true
    ) {
        // On a T240 that is not connected, onComplete runs first and the Wi-Fi service is then
        // started directly, without the WIFI_OPEN command.
        if (!DeviceConnector.isConnected() && DeviceSettingsManager.isT240()) {
            onComplete.invoke()
            startWifiSyncService(context, title, description, res)
            return
        }
        try {
            val pendingTasks = mutableListOf<SyncTask>()
            // Unfinished tasks are copied with their errors cleared, the live queue is emptied and
            // Bluetooth sync is cancelled; the copies then travel with the WIFI_OPEN command.
            syncingFileList.filter { !it.isComplete }.forEach { task ->
                pendingTasks.add(task.copy(isError = false, errorCode = 0, errorMsg = ""))
            }
            syncingFileList.clear()
            cancelSync({}, {})
            logD("startWifiSyncService postDelay openWifi... $pendingTasks")
            SmartVox.postCmd(StartWifiSyncServiceCallback(pendingTasks, onError, onComplete, context, title, description, res, notDelete),
                ResetWifiStartTime, InitSyncErrorForwarder(onError), true, CommandType.WIFI_OPEN)
        } catch (e: Exception) {
            onError.invoke(e)
        }
    }

    fun startWifiSyncService(
        context: Context,
        title: String,
        description: String,
        res: Int,
        list: List<SyncTask>? = null,
        onError: (e: Exception) -> Unit,
        onComplete: () -> Unit,
    notDelete: Boolean = true
    ) {
        // The same T240 shortcut as the private overload: onComplete runs and the service starts
        // without the WIFI_OPEN command.
        if (!DeviceConnector.isConnected() && DeviceSettingsManager.isT240()) {
            onComplete.invoke()
            return startWifiSyncService(
                context, title, description, res
            )
        }
        try {
            clearPendingResume()
            // A non-empty list replaces and saves the queue; a null or empty list keeps the
            // current queue, and if that is also empty the call fails with SVException(-1, "no
            // files").
            if (!list.isNullOrEmpty()) {
                syncingFileList.clear()
                syncingFileList.addAll(list)
                persistUnfinishedTasks()
            }
            resetPendingSyncTaskErrors()
            if (syncingFileList.isEmpty()) {
                onError.invoke(SVException(-1, "no files"))
                return
            }
            // Any Bluetooth transfer is cancelled before WIFI_OPEN is posted, and errors from that
            // cancel are ignored.
            cancelSync({}, {})
            SmartVox.postCmd(WifiSyncStart(onComplete, context, title, description, res, notDelete, onError),
                WifiStartTimeRecorder, WifiSyncErrorForwarder(onError), true, CommandType.WIFI_OPEN)
        } catch (e: Exception) {
            onError.invoke(e)
        }
    }

    /**
     * The .avo length is the number of bytes already cached for a session, and it is 0 when that
     * file is absent.
     */
    fun getCachedFileLength(sessionId: Int): Long {
        val tempFileName = "$docDir/$sessionId.avo"
        val tempFile = File(tempFileName)
        return if (tempFile.exists()) {
            tempFile.length()
        } else {
            0L
        }
    }

    fun deleteSync(sessionId: Int) {
        // The finished file and the partial file are both removed if present; a missing file is
        // not an error.
        File("$docDir/$sessionId$fileType").apply {
            if (exists()) {
                delete()
            }
        }
        File("$docDir/$sessionId.avo").apply {
            if (exists()) {
                delete()
            }
        }
    }

    /**
     * Returns null until the finished file exists, even while partial data is cached.
     */
    fun getFilePath(sessionId: Int): String? {
        return if (isFileExist(sessionId)) {
            "$docDir/$sessionId$fileType"
        } else {
            null
        }
    }

    fun isFileExist(sessionId: Int): Boolean {
        return File("$docDir/$sessionId$fileType").exists()
    }

    fun isSycning(): Boolean {
        // A session counts as syncing only while the device is connected as well.
        return syncingSessionId != 0 && DeviceConnector.isConnected()
    }

    fun isSycning(sessionId: Int): Boolean {
        // Session 0 never counts as syncing, because 0 means nothing is in flight.
        return syncingSessionId == sessionId && sessionId != 0
    }

    fun clearSyncingState() {
        syncingSessionId = 0
    }

    fun isWifiSyncing(): Boolean {
        // Reads the current value; a state posted but not yet applied on the main thread is not
        // seen.
        return wifiSyncState.value == WifiSyncState.SYNCING || wifiSyncState.value == WifiSyncState.START || wifiSyncState.value == WifiSyncState.CONNECTING
    }

    fun hasSyncingTask(): Boolean {
        // Unlike isSycning(), this ignores the connection state.
        return syncingSessionId != 0
    }

    fun clear() {
        // Only the two LiveData streams are reset, and the CANCEL event uses session 0; the queue
        // and syncingSessionId are not touched.
        wifiSyncState.postValue(WifiSyncState.UNKNOWN)
        syncFileLiveData.postValue(SyncFileStatus(0, SyncStatus.CANCEL, 0L, 0L)) // 表示取消同步
    }
}
