/*
 * Tracks a device's recording lifecycle in one singleton. It sends start, stop, pause, resume and
 * status commands through SmartVox.postCmd, and it also listens for the same events reported by
 * the device through DeviceConnector.agent(). Both paths post a RecordStatus to recordState, so
 * observers see changes started from the app and from the device alike. On a start event (after a
 * 200 ms delay, and only if data callbacks are registered) and on a resume response, onRecording
 * replaces recordDataCollector with a new collector whose audio buffers fan out to every
 * registered RecordDataCallback. Stopping removes pending delayed starts and stops the collector.
 */
package com.zalneto.qhsdr.device

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import com.zalneto.qhsdr.model.response.StatusResponse
import kotlin.math.ln
import kotlin.math.sqrt

object RecordManager {
    // 当前录音会话信息
    internal var session: RecordingStartResponse? = null

    // 当前录音状态
    private val recordState = MutableLiveData<RecordStatus>()
    /**
     * Holds the latest StatusResponse posted by syncRecordState.
     */
    private val deviceStatus = MutableLiveData<StatusResponse>()
    /**
     * Exposed through getRecordVoiceDB; clear() resets it to 0f.
     */
    private val recordVoiceDB = MutableLiveData<Float>()


    /**
     * 录音数据采集器，接收原始音频数据并分发给流式录音回调
     */
    internal var recordDataCollector: RecordingDataCollector? = null

    /**
     * Delayed collector starts are queued on this main-looper handler, so
     * removeCallbacksAndMessages(null) in the stop paths drops any start that has not fired yet.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs once, when the object is first accessed, so the four device listeners are not
     * registered until some member of RecordManager is touched.
     */
    init {
        // 监听录音开始事件
        DeviceConnector.agent().listenRecordingStart {
            logD("listenRecordingStart $it")
            Log.e("AAAAAAAAAAAAAA", "listenRecordingStart===: ${onRecordingDataCallbacks.toString()}")
            // A collector is created only when someone consumes audio data; with no callbacks
            // registered, the RCORDING state is still posted below.
            if (onRecordingDataCallbacks.isNotEmpty()) {
                //1. 先等待0.2S
                mainHandler.postDelayed({
                    //2. 再启动 recordDataCollector
                    onRecording(it.sessionId, it.start)
                    Log.e("AAAAAAAAAAAAAA", "我的  : ${it}     ")
                },200)
            }
            // postValue delivers on the main thread later, so getRecordState() read right after
            // this may still return the previous state.
            recordState.postValue(RecordStatus(RecordState.RCORDING, startResponse = it))
            Log.e("AAAAAAAAAAAAAA", ": RCORDING 状态")
        }

        // 监听录音结束事件
        DeviceConnector.agent().listenRecordingEnd {
            // Removes every pending runnable on mainHandler, including a delayed onRecording that
            // has not run yet.
            mainHandler.removeCallbacksAndMessages(null)
            recordDataCollector?.stop()
            session = null
            logD("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA STOPPED 状态")
            recordState.postValue(RecordStatus(RecordState.STOPPED, endResponse = it))
        }

        // 监听录音继续事件
        DeviceConnector.agent().listenRecordingResume {
            recordDataCollector?.resume()
            Log.e("AAAAAAAAAAAAAA", ": 恢复 状态")
            recordState.postValue(RecordStatus(RecordState.RESUME, null, null, null, it))
        }

        // 监听录音暂停事件
        DeviceConnector.agent().listenRecordingPause {
            Log.e("AAAAAAAAAAAAAA", ": 暂停  状态")
            // A pause event only posts state; the collector is left as it is.
            recordState.postValue(RecordStatus(RecordState.PAUSED, null, null, it, null))
        }

    }


    // 计算当前音量分贝值
    private fun calculateVolume(buffer: ByteArray): Double {
        var sum = 0.0
        // Treats the buffer as little-endian 16-bit samples and ignores an odd trailing byte;
        // bytes 0x10, 0xFF give 16 or (-1 shl 8) = -240.
        val samples = ShortArray(buffer.size / 2)

        // 将byte数组转换为short数组（假设16位PCM）
        for (i in samples.indices) {
            samples[i] = ((buffer[i * 2].toInt() and 0xFF) or
                    (buffer[i * 2 + 1].toInt() shl 8)).toShort()
        }

        // 计算RMS值
        for (i in samples.indices) {
            // Short times Short is computed as Int, and the largest square, 32768², still fits in
            // an Int.
            sum += (samples[i] * samples[i]).toDouble()
        }

        // An empty buffer gives 0.0/0 = NaN, which is not 0.0, so NaN is returned; an RMS of 1000
        // gives 20·log10(1000) = 60 dB, and silence gives -160.
        val rms = sqrt(sum / samples.size)

        // 转换为分贝值
        return if (rms == 0.0) -160.0 else 20 * ln(rms) / ln(10.0)
    }

    /**
     * 计算音频数据的均方根值（RMS），用于波形显示
     */
    private fun convertToWaveForm(audioData: ByteArray): Double {
        var sum: Double = 0.0
        for (sample in audioData) {
            // Each signed byte is taken as one sample, so the result lies between 0 and 128; an
            // empty array gives NaN.
            val value = sample.toInt().toDouble()
            sum += value * value
        }
        // 使用 RMS (Root Mean Square)
        return sqrt(sum / audioData.size)
    }

    /**
     * Can be reached from the main-handler runnable and from the resume callback; the lock keeps
     * stopping the old collector and creating the new one from interleaving.
     */
    @Synchronized
    internal fun onRecording(sessionId: Int, start: Int) {
        // 立即取消旧的监听器
        recordDataCollector?.stop()
        
        Log.e("AAAAAAAAAAAAAA", "onRecording: $sessionId   录音暂停中")
        val listData = ArrayList<ByteArray>()

        // 创建新的数据采集器
        // 根据设备类型设置 isT240
        val isT240 = DeviceSettingsManager.isT240()
        // isOpus follows DeviceSettingsManager.isT240(); onData ignores its first argument and
        // forwards each buffer to the callbacks in registration order.
        recordDataCollector = RecordingDataCollector(
            sessionId = sessionId,
            start = start,
            onData = { _, buffer ->
                onRecordingDataCallbacks?.forEach {
                    it.onRecordData(buffer)
                }
            },
            isOpus = isT240
        )
        // -- 启动数据提取器
        recordDataCollector?.start(onError = {

        })
    }

    fun getRecordStateLiveData() = recordState
    /**
     * Falls back to DEFAULT until any state has been posted.
     */
    fun getRecordState(): RecordStatus = recordState.value ?: RecordStatus(RecordState.DEFAULT)
    fun getRecordVoiceDB() = recordVoiceDB

    fun getSessionId(): Int? {
        // Prefers the active session, then the session id carried by the last posted state's
        // start, end, pause or resume response, in that order; it returns null when none is set.
        return session?.sessionId ?: recordState.value?.startResponse?.sessionId
        ?: recordState.value?.endResponse?.sessionId
        ?: recordState.value?.pauseResponse?.sessionId ?: recordState.value?.resumeResponse?.sessionId
    }

    // 清除录音状态
    fun clear() {
        session = null
        recordState.postValue(RecordStatus(state = RecordState.DEFAULT))
        recordVoiceDB.postValue(0f)
        // The log reads the value before the posted DEFAULT is applied, so it may show the earlier
        // state.
        Log.e("AAAAAAAAAAAAAA", "clear: RecordManager.kt ========" + getRecordState().state)
    }

    // 流式录音状态回调
    private val onRecordingDataCallbacks = mutableListOf<RecordDataCallback>()

    // 设置流式录音状态回调
    fun setOnRecordingDataCallback(
        onRecordingDataCallback: RecordDataCallback
    ) {
        // Registering the same callback again (by equals) does nothing.
        if (!onRecordingDataCallbacks.contains(onRecordingDataCallback)) {
            onRecordingDataCallbacks.add(onRecordingDataCallback)
        }
    }

    // 移除流式录音状态回调
    fun removeOnRecordingDataCallback(onRecordingDataCallback: RecordDataCallback) {
        onRecordingDataCallbacks.remove(onRecordingDataCallback)
    }

    // 是否正在录音
    fun isRecording(): Boolean = recordState.value?.state == RecordState.RCORDING

    // 开始录音命令
    fun startRecord(
        mode: RecordMode = RecordMode.NORMAL,
        scene: RecordScene? = null,
        onSuccess: (RecordingStartResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The scene falls back to the device's recScene. A status of 0 stores the session and
        // posts RCORDING. Any other status posts STOPPED and passes the status to onError inside
        // an SVException. The command times out after 10 000 ms.
        SmartVox.postCmd(
            cmd = { agent ->
                agent.startRecording(
                    recSecret = mode.value,
                    scene = scene?.value ?: DeviceSettingsManager.deviceInfo.recScene
                ) {
                    if (it.status == 0) {
                        session = it
                        recordState.postValue(
                            RecordStatus(
                                state = RecordState.RCORDING,
                                startResponse = it
                            )
                        )
                        onSuccess(it)
                    } else {
                        recordState.postValue(RecordStatus(state = RecordState.STOPPED))
                        onError(SVException(it.status, "startRecord failed $it"))
                    }
                }
            },
            onError = onError
            ,
            filterResponse = true,
            commandType = CommandType.RECORDING_START_FROM_APP,
            autoCancelOnResponse = listOf(
                CommandType.RECORDING_START_FROM_APP,
                CommandType.RECORDING_START_FROM_DEVICE
            ),
            timeoutMs = 10_000
        )
    }

    // 停止录音命令
    fun stopRecord(onSuccess: (RecordingEndResponse) -> Unit, onError: (Exception) -> Unit) {
        // 立即取消录音数据监听器
        mainHandler.removeCallbacksAndMessages(null)
        // The collector is stopped before the command is sent, so data delivery ends even if the
        // end command then fails.
        recordDataCollector?.stop()
        
        SmartVox.postCmd(
            cmd = { agent ->
                agent.endRecording {
                    logD("stopRecord $it")
                    logD("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA STOPPED2 状态2")
                    // Any end response counts as stopped; session is cleared only after onSuccess,
                    // so the callback can still read it.
                    recordState.postValue(RecordStatus(state = RecordState.STOPPED, endResponse = it))
                    onSuccess(it)
                    session =null
                    }
            },
            onError = onError,
            filterResponse = true,
            commandType = CommandType.RECORDING_END
        )
    }

    // 暂停录音命令
    fun pauseRecord(sessionId: Int, onSuccess: (RecordingPauseResponse) -> Unit, onError: (Exception) -> Unit) {
        SmartVox.postCmd(
            cmd = { agent ->
                agent.pauseRecording(sessionId) {
                    logD("pauseRecord $it")
                    // Results 0 and 4 both count as success; any other result goes to onError as
                    // an SVException carrying it.
                    if (it.result == 0 || it.result ==4) {
                        recordState.postValue(RecordStatus(state = RecordState.PAUSED, pauseResponse = it))
                        onSuccess(it)
                    } else {
                        onError(SVException(it.result, "pauseRecord failed $it"))
                    }
                }
            },
            onError = onError,
            filterResponse = true,
            commandType = CommandType.RECORDING_PAUSE
        )
    }

    // 继续录音命令
    fun resumeRecord(sessionId: Int, onSuccess: (RecordingResumeResponse) -> Unit, onError: (Exception) -> Unit) {
        SmartVox.postCmd(
            cmd = { agent ->
                agent.resumeRecording(sessionId, DeviceSettingsManager.deviceInfo.recScene) {
                    logD("resumeRecord $it")
                    // Both values are posted back to back; because postValue keeps only the latest
                    // pending value, observers may see just RCORDING.
                    recordState.postValue(RecordStatus(state = RecordState.RESUME, resumeResponse = it))
                    recordState.postValue(RecordStatus(state = RecordState.RCORDING, resumeResponse = it))
                    recordDataCollector?.resume()
                    onSuccess(it)
                    // Stops the collector resumed above and creates a new one for the response's
                    // session, starting at 0, after onSuccess has run.
                    onRecording(it.sessionId, 0)
                }
            },
            onError = onError,
            filterResponse = true,
            commandType = CommandType.RECORDING_RESUME
        )
    }

    // 快速同步录音状态
    fun syncRecordState() {
        SmartVox.postCmd(
            cmd = { agent ->
                agent.getDeviceStatus {
                    logD("syncRecordState $it")
                    Log.e("AAAAAAAAAAAAAA", "====syncRecordState: ${it.state}")
                    // For state 4099 the record file list is also requested, with empty success
                    // and error handlers.
                    if (it.state == 4099){
                        RecordFileManager.requestRecordFileList({ }, { })
                    }
                    // The status is posted whatever its state.
                    deviceStatus.postValue(it)
                }
            },
            onError = { it.printStackTrace() },
            filterResponse = true,
            commandType = CommandType.STATUS
        )
    }

}
