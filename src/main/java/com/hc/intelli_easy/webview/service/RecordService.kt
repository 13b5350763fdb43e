/*
 * Wraps a recording device SDK in a bound Android service: it initializes the SDK once, watches
 * LiveData for bind, connection and record state, and forwards those changes, raw audio bytes and
 * sync results to one RecordServiceCallback. A client gets the service through
 * RecordServiceBinder, calls initSdk with a LifecycleOwner to register the observers, then calls
 * setCallback, which replays the current state. getDeviceInfo and getRecordState remember the name
 * they were given, so later connection events answer under that name again. The command methods
 * hand their work to RecordManagerUtils and only adapt the result lambdas.
 */
package com.hc.intelli_easy.webview.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.hc.intelli_easy.R
import com.hc.intelli_easy.webview.bean.DeviceInfoFromJson
import com.hc.intelli_easy.webview.bean.DeviceInfoToJson
import com.qihoo.smartvox.device.DeviceConnectState
import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordDataCallback
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.RecordState
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.SyncStatus
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.utils.RecordManagerUtils
import com.zalneto.utils.model.CurrentTaskInfo
import com.zalneto.utils.model.SyncProgressInfo

class RecordService : Service() {

    // 内部 Binder 类
    inner class RecordServiceBinder : Binder() {
        /**
         * Returns the outer service itself, so a client that casts the IBinder from onBind to this
         * type can call the service's methods directly.
         */
        fun getService(): RecordService = this@RecordService
    }

    // 绑定器
    private val binder = RecordServiceBinder()
    /**
     * The single listener. Every forward uses a safe call, so events that arrive while it is null
     * are dropped.
     */
    private var recordServiceCallback: RecordServiceCallback? = null

    /**
     * Set only after a device-info fetch succeeds in onStateConnect, and cleared on a successful
     * unbind. getDeviceInfo answers at once only while it is non-null.
     */
    var deviceInfo: DeviceInfoToJson? = null
    /**
     * Holds the result of RecordManagerUtils.isDeviceBound() from the last bind event, is set to
     * false by a successful unbind, and is replayed to a new callback by setCallback.
     */
    var stateBind = false
    private var isInitSdk = false
    /**
     * The last owner given to initSdk. It is compared by reference, so observers are registered
     * again only when a different owner arrives.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Callback name from the last getDeviceInfo call. Nothing here clears it, so every later
     * connection sends device info again under this name.
     */
    private var getRecordNoteDeviceInfo: String? = null
    private var getDeviceRecordState: String? = null

    /**
     * Turns the current record state into a status code: recording gives "1", paused gives "2",
     * and any other state gives "0", including when no state has been emitted yet.
     */
    private fun getStatus(): String {
        return when (RecordManager.getRecordStateLiveData().value?.state) {
            RecordState.RCORDING -> "1"
            RecordState.PAUSED -> "2"
            else -> "0"
        }
    }

    private fun initObserver(lifecycleOwner: LifecycleOwner) {
        // The emitted value is only logged; the bound flag is read again from RecordManagerUtils.
        DeviceBindManager.bindStateLiveData.observe(lifecycleOwner, Observer {
            Log.d("AAAAAAAAAAAAA", "getBindState: $it")
            onStateBind(RecordManagerUtils.isDeviceBound())
        })
        DeviceConnector.stateLiveData().observe(lifecycleOwner, Observer {
            Log.d("AAAAAAAAAAAAA", "getConnectState: $it")
            // Every state other than CONNECTED is reported as disconnected.
            if (it == DeviceConnectState.CONNECTED) onStateConnect(true) else {
                onStateConnect(false)
            }
            // Only NONE starts an automatic reconnect; other states that are not connected do not.
            if (it == DeviceConnectState.NONE) {
                RecordManagerUtils.connectDevice()
            }
        })

        RecordManager.getRecordStateLiveData().observe(lifecycleOwner, Observer {
            // Only the end response carries a file size, so this is null for start, pause and
            // resume states.
            val fileSize: Int? = it.endResponse?.fileSize
            // The session id comes from the first non-null of start, end, pause and resume
            // responses, in that order. A state without any (a reset) is no change on the device.
            val sessionId: Int? = it.startResponse?.sessionId ?: it.endResponse?.sessionId
            ?: (it.pauseResponse?.sessionId
                ?: it.resumeResponse?.sessionId)
            if (sessionId != null) onStateRecord(it.state, sessionId, fileSize)
            // Only start or pause responses update the stored record session id, and start wins.
            // For example, start id 5 with pause id 7 stores 5; a state that has only an end or
            // resume response leaves the stored id unchanged.
            if (it.startResponse != null || it.pauseResponse != null) {
                val recordSessionId: Int? = it.startResponse?.sessionId ?: it.pauseResponse?.sessionId
                RecordManagerUtils.setRecordSessionId(recordSessionId)
            }
        })
        // Raw audio bytes go straight through to the callback, with no buffering here.
        RecordManagerUtils.setOnRecordingDataCallback(object : RecordDataCallback {
            override fun onRecordData(data: ByteArray) {
                onRecordDataBack(data)
            }
        })
    }

    fun cancelSync(onSuccess: () -> Unit, onError: () -> Unit) {
        RecordManagerUtils.cancelSync(
            context = this,
            onSuccess = {
                onSuccess()
            },
            onError = {
                onError()
            }
        )
    }

    fun clearCallback() {
        recordServiceCallback = null
    }

    /**
     * If the info is not ready yet, the name is kept and onStateConnect answers it after the fetch
     * finishes.
     */
    fun getDeviceInfo(callbackName: String) {
        getRecordNoteDeviceInfo = callbackName
        if (deviceInfo != null) {
            recordServiceCallback?.onDeviceInfoReceived(callbackName, deviceInfo!!)
        }
    }

    /**
     * Answers at once and also remembers the name, so setCallback and each reconnect send the
     * status again.
     */
    fun getRecordState(callbackName: String) {
        getDeviceRecordState = callbackName
        val status = getStatus()
        recordServiceCallback?.onRecordStateReceived(callbackName, status)
    }


    /**
     * The isInitSdk guard makes init and enableLog run once per service instance. Observer setup
     * is separate: it runs on the first call and again only when the owner changes, so a second
     * call with the same owner does nothing.
     */
    fun initSdk(lifecycleOwner: LifecycleOwner) {
        if (!isInitSdk) {
            isInitSdk = true
            Log.e("AAAAAAAAAAAAAAAA", "initSdk")
            SmartVox.run {
                init(this@RecordService)
                enableLog(true)
            }
        }
        // 初始化绑定监听器
        if (this.lifecycleOwner != lifecycleOwner) {
            this.lifecycleOwner = lifecycleOwner
            initObserver(lifecycleOwner)
            setupSyncFileCallback(lifecycleOwner)

        }
    }

    fun isSdkInitialized(): Boolean {
        return isInitSdk
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Log.e("AAAAAAAAAAAAAAAA", "onCreate")
    }

    /**
     * Disconnects the device when the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 释放资源
        RecordManagerUtils.disconnectDevice()
        Log.e("AAAAAAAAAAAAAAAA", "onDestroy")
    }

    fun onRecordDataBack(data: ByteArray) {
        recordServiceCallback?.onRecordDataReceived(data)
    }

    fun onStateBind(stateBind: Boolean) {
        Log.e("AAAAAAAAAAAAAAAA", "onStateBind: $stateBind")
        this.stateBind = stateBind

        recordServiceCallback?.onBindStateChanged(stateBind)
    }

    /**
     * On connect, device info is fetched in the background, parsed from JSON with Gson and copied
     * into a DeviceInfoToJson with name, sn, battery, total and used. The remembered record-state
     * request is answered right away, possibly before the info arrives. onConnectStateChanged
     * fires for both true and false.
     */
    fun onStateConnect(stateConnect: Boolean) {
        if (stateConnect) {
            RecordManagerUtils.getDeviceInfo {
                Log.e("AAAAAAAAAAAAAAAA", "onStateConnect:===== ===${RecordManager.getRecordStateLiveData().value?.state}")
                // A null JSON result is ignored, and deviceInfo keeps its previous value.
                if (it != null) {
                    val tempDeviceInfo = Gson().fromJson(it, DeviceInfoFromJson::class.java)
                    deviceInfo = DeviceInfoToJson(
                        tempDeviceInfo.name,
                        tempDeviceInfo.sn,
                        tempDeviceInfo.battery,
                        tempDeviceInfo.total,
                        tempDeviceInfo.used
                    )
                    if (getRecordNoteDeviceInfo != null) {
                        if (deviceInfo != null) {
                            recordServiceCallback?.onDeviceInfoReceived(
                                getRecordNoteDeviceInfo!!,
                                deviceInfo!!
                            )
                        }
                    }
                }
            }
            // Runs in the same call, not inside the device-info lambda, so this status can reach
            // the client before the device info does.
            if (getDeviceRecordState != null) {
                val status = getStatus()
                recordServiceCallback?.onRecordStateReceived(getDeviceRecordState!!, status)

            }
        }
        Log.e("AAAAAAAAAAAAAAAA", "onStateConnect: $stateConnect")

        recordServiceCallback?.onConnectStateChanged(stateConnect)

    }

    /**
     * STOPPED and DEFAULT both report "stop", and RCORDING reports "start"; PAUSED and any other
     * state send nothing. For example, a pause response with session 3 reaches here as (PAUSED, 3,
     * null) and is dropped.
     */
    fun onStateRecord(state: RecordState, sessionId: Int, fileSize: Int?) {
        if (RecordState.STOPPED == state || RecordState.DEFAULT == state) {
            recordServiceCallback?.onRecordStateChanged(
                "stop",
                sessionId,
                fileSize
            )
        } else if (RecordState.RCORDING == state) {
            recordServiceCallback?.onRecordStateChanged(
                "start",
                sessionId,
                fileSize
            )
        }

    }

    fun pauseRecord(onSuccess: (RecordingPauseResponse) -> Unit, onError: (Exception) -> Unit) {
        RecordManagerUtils.pauseRecord(onSuccess = {
            onSuccess(it)
        }, onError = {
            onError(it)
        })
    }

    fun resumeRecord(onSuccess: (RecordingResumeResponse) -> Unit, onError: (Exception) -> Unit) {
        RecordManagerUtils.resumeRecord(onSuccess = {
            onSuccess(it)
        }, onError = {
            onError(it)
        })
    }

    /**
     * After initSdk, a new callback receives the bind flag, the connection state (true only for
     * CONNECTED, false for any other value or null) and, if a name was stored, the record status.
     * Before initSdk, nothing is replayed.
     */
    fun setCallback(callback: RecordServiceCallback) {
        recordServiceCallback = callback
        if (isSdkInitialized()) {
            recordServiceCallback?.onBindStateChanged(stateBind)
            val connectState = DeviceConnector.stateLiveData().value

            recordServiceCallback?.onConnectStateChanged(connectState == DeviceConnectState.CONNECTED)
            val status = getStatus()
            if (getDeviceRecordState != null) {
                recordServiceCallback?.onRecordStateReceived(getDeviceRecordState!!, status)
            }
        }
    }

    /**
     * Progress is passed through as is; the three counts are turned into strings before
     * onSyncComplete.
     */
    fun setupSyncFileCallback(lifecycleOwner: LifecycleOwner) {
        RecordManagerUtils.setSyncFileCallback(
            lifecycleOwner,
            syncProgress = {
                recordServiceCallback?.onSyncProgressUpdate(it)
            },
            callback = { syncStatus, totalFiles, completedFiles, failedFiles, currentTaskInfo ->
                recordServiceCallback?.onSyncComplete(
                    syncStatus,
                    totalFiles.toString(),
                    completedFiles.toString(),
                    failedFiles.toString(),
                    currentTaskInfo
                )
            })
    }

    /**
     * The result is only logged; the caller is not told whether the sync succeeded or failed.
     */
    fun startBluetoothSyncService(fileInfoList: List<FileInfo>, callbackName: String) {
        RecordManagerUtils.startBluetoothSyncService(
            fileInfoList,
            onError = {
                Log.e("AAAAAAAAAAAAAAAA", "同步失败")
            },
            onComplete = {
                Log.e("AAAAAAAAAAAAAAAA", "同步成功")
            })

    }

    fun startRecord(onSuccess: () -> Unit, onError: () -> Unit) {
        RecordManagerUtils.startRecord(onSuccess = { onSuccess() }, onError = { onError() })
    }

    /**
     * Uses the fixed port 8081 and passes null for files. The caller's lambdas run after the log
     * line.
     */
    fun startWifiSyncService(onComplete: () -> Unit, onError: () -> Unit) {
        RecordManagerUtils.startWifiSyncService(
            context = this,
            title = "同步文件",
            description = "正在同步文件中，请稍候",
            port = 8081,
            files = null,
            onError = {
                Log.e("AAAAAAAAAAAAAAAA", "connectWifiwithDevice: error")
                onError()
            },
            onComplete = {
                Log.e("AAAAAAAAAAAAAAAA", "connectWifiwithDevice: 完成")
                onComplete()

            }
        )
    }

    /**
     * The stop response's sessionId and fileSize reach the caller as strings, so 12 and 2048
     * become "12" and "2048".
     */
    fun stopRecord(onSuccess: (String, String) -> Unit, onError: () -> Unit) {
        RecordManagerUtils.stopRecord(onSuccess = {
            onSuccess(it.sessionId.toString(), it.fileSize.toString())
        }, onError = { onError() })
    }

    /**
     * Local state is cleared only on success and only after the caller's onSuccess runs, so
     * onSuccess still sees the old stateBind and deviceInfo.
     */
    fun unbindDevice(unbindType: Int, onSuccess: () -> Unit, onError: () -> Unit) {
        RecordManagerUtils.unbind(
            onSuccess = {
                onSuccess()
                stateBind = false
                deviceInfo = null
            },
            onError = {
                onError()
            },
            unbindType = unbindType
        )
    }

    /**
     * Every method is called through the nullable listener. The js parameters carry the names that
     * were passed to getDeviceInfo and getRecordState.
     */
    interface RecordServiceCallback {
        fun onBindStateChanged(isBound: Boolean)

        fun onConnectStateChanged(isConnected: Boolean)

        fun onDeviceInfoReceived(js: String, deviceInfo: DeviceInfoToJson)

        fun onRecordDataReceived(data: ByteArray)

        fun onRecordStateChanged(state: String, sessionId: Int, fileSize: Int?)

        fun onRecordStateReceived(js: String, status: String)

        fun onSyncProgressUpdate(syncProgressInfo: SyncProgressInfo)

        fun onSyncComplete(
            syncStatus: SyncStatus,
            totalNeedTask: String,
            successTask: String,
            failTask: String,
            currentTaskInfo: CurrentTaskInfo,
        )
    }
}
