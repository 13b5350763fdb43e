/*
 * Drives a recording device over a byte-level link. Most public methods register a listener on
 * parseBlueData for the reply they expect, then send a command built by writeBlueData through
 * writeDataCallback. While setWriteData has not been called, every command is silently skipped.
 * Incoming bytes enter through reviceBlueData, and ParseBlueData hands decoded responses to
 * listeners keyed by a command type value as a string, or by "voice" plus a session id for audio
 * packets. OTA upgrades stream a file in the ranges that arrive as OTARequestResponse, guarded by
 * the lastOtaId token, and recording sync appends audio packets to files under a document folder,
 * guarded by the lastSyncFileId token.
 */
package com.zalneto.qhsdr.core

import androidx.annotation.RequiresPermission
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.DeviceExtendInfo
import com.zalneto.qhsdr.model.response.BatteryResponse
import com.zalneto.qhsdr.model.response.EnableUSBResponse
import com.zalneto.qhsdr.model.response.FileAbortResponse
import com.zalneto.qhsdr.model.response.FileClearResponse
import com.zalneto.qhsdr.model.response.FileDeleteResponse
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import com.zalneto.qhsdr.model.response.GeneralInfoResponse
import com.zalneto.qhsdr.model.response.GeneralSettingsResponse
import com.zalneto.qhsdr.model.response.HandshakeResponse
import com.zalneto.qhsdr.model.response.OTACompleteResponse
import com.zalneto.qhsdr.model.response.OTANotificationResponse
import com.zalneto.qhsdr.model.response.OTARequestResponse
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import com.zalneto.qhsdr.model.response.SSNResponse
import com.zalneto.qhsdr.model.response.SceneChangeResponse
import com.zalneto.qhsdr.model.response.SessionListResponse
import com.zalneto.qhsdr.model.response.StatusResponse
import com.zalneto.qhsdr.model.response.SystemSpaceResponse
import com.zalneto.qhsdr.model.response.TimeResponse
import com.zalneto.qhsdr.model.response.TrackingDataResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import com.zalneto.qhsdr.model.response.WifiOpenResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Instances keep their own parser, builder and callback fields. The one exception is
 * startOTAUpgrade2, which registers its listeners on DeviceConnector.agent()'s parser rather than
 * this instance's.
 */
class BlueAgent {

    /**
     * Sends one encoded command. Its Int result is ignored by every call in this class, and while
     * it is null each send is skipped without error.
     */
    internal var writeDataCallback: ((ByteArray) -> Int)? = null
    internal var noResponseWriteDataCallback: ((ByteArray) -> Int)? = null
    /**
     * Persistent battery listener set by listenBatteryChange and invoked from the listener
     * registered in init.
     */
    private var batteryDataCallback: ((BatteryResponse) -> Unit)? = null

    /**
     * Open SyncStatusFile per session id for syncRecordingFile2. A new sync of the same session
     * closes the old entry before replacing it, and stopRecordingSync closes every entry and
     * empties the map.
     */
    internal val statusFileCache = mutableMapOf<Int, SyncStatusFile>()

    /**
     * Collects session list pages per request uid in getRecordingList until the reported total is
     * reached, after which the entry is removed.
     */
    private val sessionListCache = mutableMapOf<Int, MutableList<FileInfo>>()

    //记录上次请求下一组包的时间
    internal var lastSyncFileId: AtomicLong = AtomicLong(0)

    /**
     * Cap on gap-triggered re-requests within one syncRecordingFile call. The counter there is
     * never reset, so after 40 gaps, out-of-order packets are just dropped.
     */
    internal val maxRetryCount = 40


    /**
     * Token for the current OTA transfer. It is set to the current time when a transfer starts or
     * is cancelled, and a sending loop stops once the token no longer matches the value it
     * captured.
     */
    internal var lastOtaId:AtomicLong = AtomicLong(0)

    /**
     * Coroutine streaming the current OTA range in the coroutine-based upgrade methods. New range
     * requests, notifications, completions and cancelOTAUpgrade each cancel it.
     */
    private var currentTransfer: Job? = null

    /**
     * Compared with the current time in readGeneralInfo. It holds milliseconds as an Int.
     */
    private var lastGetMac = 0

    init {
        logD("BlueAgent  构建对象")
    }

    /**
     * Decodes incoming bytes and dispatches typed responses to the listeners every method here
     * registers.
     */
    internal val parseBlueData = ParseBlueData()
    /**
     * Builds the command byte arrays that writeDataCallback sends.
     */
    internal val writeBlueData = WriteBlueData()

    /**
     * Registered once per instance, these listeners route device events into the callback fields
     * below. A recording start from either the app or the device reaches both the persistent
     * recBeginCallback and the one-shot recBeginCmdCallback.
     */
    init {
        // Each battery reply reaches both the listenBatteryChange callback and the
        // getBatteryStatus callback.
        parseBlueData.addListener(CommandType.BATTERY.value.toString()) {
            if (it is BatteryResponse) {
                batteryDataCallback?.invoke(it)
                batteryCmdDataCallback?.invoke(it)
            }
        }

        parseBlueData.addListener(CommandType.RECORDING_START_FROM_APP.value.toString()) {
            if (it is RecordingStartResponse) {
                recBeginCallback?.invoke(it)
                recBeginCmdCallback?.invoke(it)
                // Cleared so that only the first start reply after startRecording reaches that
                // caller.
                recBeginCmdCallback = null
            }
        }

        parseBlueData.addListener(CommandType.RECORDING_START_FROM_DEVICE.value.toString()) {
            if (it is RecordingStartResponse) {
                recBeginCallback?.invoke(it)
                recBeginCmdCallback?.invoke(it)
                recBeginCmdCallback = null
            }
        }

        parseBlueData.addListener(CommandType.RECORDING_END.value.toString()) {
            if (it is RecordingEndResponse) {
                recEndCallback?.invoke(it)
            }
        }

        parseBlueData.addListener(CommandType.RECORDING_RESUME.value.toString()) {
            if (it is RecordingResumeResponse) {
                recResumeCmdCallback?.invoke(it)
            }
        }

        parseBlueData.addListener(CommandType.RECORDING_PAUSE.value.toString()) {
            if (it is RecordingPauseResponse) {
                recPauseCmdCallback?.invoke(it)
            }
        }
    }

    /**
     * These fields are declared after the init block, so their null initializers run after the
     * listeners are registered. That is harmless because the listeners read the fields only when a
     * response arrives.
     */
    private var recBeginCallback: ((RecordingStartResponse) -> Unit)? = null
    private var recBeginCmdCallback: ((RecordingStartResponse) -> Unit)? = null

    /**
     * Set by getBatteryStatus. Unlike recBeginCmdCallback it is not cleared, so it keeps receiving
     * later battery replies until it is replaced.
     */
    private var batteryCmdDataCallback: ((BatteryResponse) -> Unit)? = null

    private var recEndCallback: ((RecordingEndResponse) -> Unit)? = null

    private var recResumeCmdCallback: ((RecordingResumeResponse) -> Unit)? = null

    private var recPauseCmdCallback: ((RecordingPauseResponse) -> Unit)? = null

    /**
     * Closes the shared stream of startOTAUpgrade2. Any Throwable is printed rather than rethrown,
     * so the failure and completion listeners always go on to their callbacks.
     */
    internal fun close(fos: FileInputStream) {
        try {
            fos.close()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }


    /**
     * Both listeners are registered before the handshake command is sent. Key "2" is handled by
     * HandshakeSsnCallback, which gets ssnCallback and this agent, and key "1" delivers the
     * HandshakeResponse.
     */
    fun handshake(ssnCallback: (SSNResponse) -> Array<String>, handshakeCallback: (HandshakeResponse) -> Unit) {
        parseBlueData.addListener("2", HandshakeSsnCallback(ssnCallback, this))

        parseBlueData.addListener("1", { response ->
            if (response is HandshakeResponse) {
                handshakeCallback.invoke(response)
            }
        })

        writeDataCallback?.invoke(writeBlueData.handshakeCmd())
    }


    /**
     * Same pattern as most request methods here: register a typed listener, then send. A response
     * of another type under the same key is filtered out by the is-check.
     */
    fun getDeviceStatus(callback: (StatusResponse) -> Unit) {
        parseBlueData.addListener(CommandType.STATUS.value.toString()) { response ->
            if (response is StatusResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.statusCmd())
    }

    fun getStorageVolume(callback: (SystemSpaceResponse) -> Unit) {
        parseBlueData.addListener(CommandType.SYSTEM_SPACE.value.toString()) { response ->
            if (response is SystemSpaceResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.systemSpaceCmd())
    }

    fun getTrackData(completeCallback: (TrackingDataResponse) -> Unit) {
        parseBlueData.addListener(CommandType.TRACKING_DATA.value.toString()) { response ->
            if (response is TrackingDataResponse) {
                completeCallback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.trackingDataCmd())
    }

    /**
     * Only listens and sends nothing, so the callback runs only when the device pushes a scene
     * change notice.
     */
    fun listenKeyChange(callback: (SceneChangeResponse) -> Unit) {

        parseBlueData.addListener(CommandType.SCENE_CHANGE_NOTICE.value.toString()) { response ->
            if (response is SceneChangeResponse) {
                callback.invoke(response)
            }
        }
    }

    fun listenBatteryChange(callback: (BatteryResponse) -> Unit) {
        batteryDataCallback = callback
    }

    /**
     * Stores the callback in a field instead of adding a listener, and the init listener invokes
     * it.
     */
    fun getBatteryStatus(callback: (BatteryResponse) -> Unit) {
        batteryCmdDataCallback = callback
        writeDataCallback?.invoke(writeBlueData.batteryCmd())
    }


    fun setWriteData(callback: (ByteArray) -> Int) {
        this.writeDataCallback = callback
    }

    fun setNoResponseWriteDataCallback(callback: (ByteArray) -> Int) {
        this.noResponseWriteDataCallback = callback
    }


    /**
     * Entry point for raw bytes from the link. Assembly, decoding and dispatch to listeners all
     * happen inside ParseBlueData.
     */
    fun reviceBlueData(data: ByteArray) {
        parseBlueData.addData(data)
    }

    @Throws(IOException::class)
    fun readExtendInfo(bytes: ByteArray): DeviceExtendInfo {
        return ByteUtils.readExtendInfo(bytes)
    }

    fun listenRecordingStart(callback: (RecordingStartResponse) -> Unit) {
        recBeginCallback = callback
    }

    /**
     * Both arguments must be 1 or 2. Otherwise require throws IllegalArgumentException before the
     * callback is stored or anything is sent. The third command argument is always 0 here.
     */
    fun startRecording(recSecret: Int, scene: Int, callback: (RecordingStartResponse) -> Unit) {
        require(recSecret in 1..2) { "无效的录音类型" }
        require(scene in 1..2) { "无效的录音场景" }

        recBeginCmdCallback = callback

        val cmd = writeBlueData.recordingStartCmd(recSecret, scene, 0)

        writeDataCallback?.invoke(cmd)
    }

    fun listenRecordingEnd(callback: (RecordingEndResponse) -> Unit) {
        recEndCallback = callback
    }

    fun listenRecordingPause(callback: (RecordingPauseResponse) -> Unit) {
        recPauseCmdCallback = callback
    }

    fun listenRecordingResume(callback: (RecordingResumeResponse) -> Unit) {
        recResumeCmdCallback = callback
    }

    fun endRecording(callback: (RecordingEndResponse) -> Unit) {
        parseBlueData.addListener(CommandType.RECORDING_END.value.toString()) { response ->
            if (response is RecordingEndResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.recordingEndCmd())
    }

    /**
     * Computes a CRC over the whole firmware file and registers listeners for notification, range
     * requests and completion. It then sends the upgrade request and calls
     * DeviceConnector.setHighMode. A missing or unreadable file yields a synthesized
     * OTANotificationResponse(0, 1, ...) and nothing is sent.
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    fun startOTAUpgradeWithMtu(target:Int,filePath: String,currentVersion : String,targetVersion:String,mtu:Int,
                               failureCallback: (OTANotificationResponse) -> Unit,progressCallback: (Int,Int) -> Unit ,completeCallback: (OTACompleteResponse) -> Unit) {

        println("Set MTU $mtu")
        val file = File(filePath)
        if(!file.exists()){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        // The CRC starts at 0xFFFF and is folded one byte at a time through ByteUtils.crcCalc, so
        // the value sent covers the entire file content.
        var crc = 0xFFFF
        try {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    for (i in 0 until bytesRead) {
                        crc =  ByteUtils.crcCalc(crc, buffer[i].toInt())
                    }
                }
            }
        }catch (e:Exception){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        // This size is sent in the request and is also the total for every progress call.
        val fileSize = file.length().toInt()
        // A device notification cancels any running range transfer before the failure is reported.
        parseBlueData.addListener(CommandType.OTA_NOTIFICATION.value.toString()) {response ->
            if(response is OTANotificationResponse){
                currentTransfer?.cancel()
                failureCallback.invoke(response)
            }
        }

        // The token is captured once here. After cancelOTAUpgrade or another upgrade replaces
        // lastOtaId, later range requests reaching this listener send nothing, because the loop
        // condition fails on entry.
        lastOtaId.set(System.currentTimeMillis())
        val curTaskId = lastOtaId.get()
        // Each range request replaces the previous transfer: the old job is cancelled, and a new
        // coroutine on Dispatchers.Default streams bytes from start until end.
        parseBlueData.addListener(CommandType.OTA_REQUEST.value.toString()) { response ->
            if(response is OTARequestResponse){
                logD("requestOta", response.start.toString() + " <====>" + response.end)
                currentTransfer?.cancel()
                var sentSize = 0
                currentTransfer =
                    CoroutineScope(Dispatchers.Default).launch{
                        try {
                            FileInputStream(file).use { fis ->
                                fis.skip(response.start.toLong())
                                //每包数据长度为 MTU 减去 3 字节头
                                val buffer = ByteArray(mtu - 3)
                                // position is absolute in the file, while sentSize counts only
                                // this request, so progress is start plus sentSize.
                                var position = response.start
                                // Stops on cancellation, on a changed token, or at the range end.
                                // Example with mtu 247: chunks are 244 bytes, so a request for 0
                                // until 1000 sends 244, 244, 244, 244 and 24 bytes, reporting 244,
                                // 488, 732, 976 and 1000.
                                while (isActive && lastOtaId.get() == curTaskId && position < response.end) {
                                    val read = fis.read(buffer, 0, minOf(buffer.size, response.end - position))
                                    // A read that returns nothing ends the loop without reporting
                                    // failure.
                                    if (read <= 0) break
                                    writeDataCallback?.invoke(writeBlueData.otaDataCmd(position, buffer.copyOf(read)))
                                    position += read
                                    sentSize += read
                                    // Progress is delivered on the main dispatcher, and the loop
                                    // suspends until that call returns, so chunk progress arrives
                                    // in order.
                                    withContext(Dispatchers.Main) {
                                        progressCallback.invoke(response.start + sentSize, fileSize)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception while reading or sending reports a synthesized failure
                            // and resets progress to 0, both on the main dispatcher.
                            withContext(Dispatchers.Main) {
                                failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
                                progressCallback.invoke(0, fileSize)
                            }
                        }
                    }
            }
        }

        // Completion cancels the transfer job before calling back.
        parseBlueData.addListener(CommandType.OTA_COMPLETE.value.toString()) { response ->
            if(response is OTACompleteResponse){
                currentTransfer?.cancel()
                completeCallback.invoke(response)
            }
        }

        val currentVer = ByteUtils.versionStrToBytes(currentVersion)
        val targetVer = ByteUtils.versionStrToBytes(targetVersion)
        // Sent only after all listeners are registered. It carries the target, both version byte
        // arrays, the CRC and the size.
        writeDataCallback?.invoke(writeBlueData.otaRequestCmd(target,currentVer,targetVer,crc,fileSize))
        DeviceConnector.setHighMode()
    }

    /**
     * Bumps lastOtaId so any running loop exits at its next check, cancels the job, and sends the
     * completion command with this session id and 1. The listener calls onComplete for any
     * response under the OTA_COMPLETE key, whatever its type.
     */
    fun cancelOTAUpgrade(sessionId:Int, onComplete: () -> Unit){
        parseBlueData.addListener(CommandType.OTA_COMPLETE.value.toString()) { response ->
            onComplete.invoke()
        }
        lastOtaId.set(System.currentTimeMillis())
        currentTransfer?.cancel()
        writeDataCallback?.invoke(writeBlueData.otaCompleteCmd(sessionId,1))
    }


    /**
     * Same flow as startOTAUpgradeWithMtu, with four differences. Chunks are a fixed 230 bytes,
     * and the token is taken per range request instead of once per call.
     * DeviceConnector.setHighMode is not called, and uid is passed as the target.
     */
    fun startOTAUpgrade(uid:Int,filePath: String,currentVersion : String,targetVersion:String,
                        productCode: String,failureCallback: (OTANotificationResponse) -> Unit,progressCallback: (Int,Int) -> Unit ,completeCallback: (OTACompleteResponse) -> Unit) {
        val file = File(filePath)
        if(!file.exists()){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        var crc = 0xFFFF
        try {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    for (i in 0 until bytesRead) {
                        crc =  ByteUtils.crcCalc(crc, buffer[i].toInt())
                    }
                }
            }
        }catch (e:Exception){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        val fileSize = file.length().toInt()
        parseBlueData.addListener(CommandType.OTA_NOTIFICATION.value.toString()) {response ->
            if(response is OTANotificationResponse){
                currentTransfer?.cancel()
                failureCallback.invoke(response)
            }
        }

        parseBlueData.addListener(CommandType.OTA_REQUEST.value.toString()) { response ->
            if(response is OTARequestResponse){
                currentTransfer?.cancel()
                var finished = false
                var position = response.start
                var sentSize = 0
                // A fresh token per request invalidates any loop still running, including one
                // started by another upgrade call.
                lastOtaId.set(System.currentTimeMillis())
                val taskId = lastOtaId.get()
                currentTransfer =
                    CoroutineScope(Dispatchers.Default).launch{
                        try {
                            FileInputStream(file).use { fis ->
                                fis.skip(position.toLong())
                                val buffer = ByteArray(230)
                                while (isActive && lastOtaId.get() == taskId && position < response.end) {
                                    val read = fis.read(buffer, 0, minOf(buffer.size, response.end - position))
                                    if (read <= 0) break
                                    writeDataCallback?.invoke(writeBlueData.otaDataCmd(position, buffer.copyOf(read)))
                                    position += read
                                    sentSize += read
                                    withContext(Dispatchers.Main) {
                                        progressCallback.invoke(response.start + sentSize, fileSize)
                                    }
                                }
                                // True only when the range was sent to its end, not when a short
                                // read broke the loop.
                                finished = position >= response.end
                            }
                            // After a full range, progress is reported as fileSize of fileSize.
                            if (finished) {
                                withContext(Dispatchers.Main) {
                                    progressCallback.invoke(fileSize, fileSize)
                                }
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main){
                                failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
                                progressCallback.invoke(0,fileSize)
                            }
                        }
                    }
            }
        }

        parseBlueData.addListener(CommandType.OTA_COMPLETE.value.toString()) { response ->
            if(response is OTACompleteResponse){
                currentTransfer?.cancel()
                completeCallback.invoke(response)
            }
        }

        val currentVer = ByteUtils.versionStrToBytes(currentVersion)
        val targetVer = ByteUtils.versionStrToBytes(targetVersion)
        writeDataCallback?.invoke(writeBlueData.otaRequestCmd(uid, currentVer, targetVer, crc, fileSize))
    }


    /**
     * Sends synchronously inside the range listener, reading from one FileInputStream opened up
     * front and shared by all requests. Listeners go on DeviceConnector.agent()'s parser and
     * commands are built by that agent's writeBlueData, while bytes leave through this instance's
     * writeDataCallback. otaJob is only cancelled, on each range request and on completion.
     */
    fun startOTAUpgrade2(target:Int,filePath: String,currentVersion : String,targetVersion:String,
                        failureCallback: (OTANotificationResponse) -> Unit,progressCallback: (Int,Int) -> Unit ,
                         completeCallback: (OTACompleteResponse) -> Unit,otaJob: OTAWriteJob?) {
        val file = File(filePath)
        if(!file.exists()){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        var crc = 0xFFFF
        try {
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    for (i in 0 until bytesRead) {
                        crc =  ByteUtils.crcCalc(crc, buffer[i].toInt())
                    }
                }
            }
        }catch (e:Exception){
            failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
            return
        }
        val fileSize = file.length().toInt()
        val oldParseData = DeviceConnector.agent().parseBlueData
        val oldWrite = DeviceConnector.agent().writeBlueData

        // Closed through close by the notification, error and completion listeners.
        val stream = FileInputStream(file)

        oldParseData.addListener(CommandType.OTA_NOTIFICATION.value.toString()) {response ->
            if(response is OTANotificationResponse){
                close(stream)
                failureCallback.invoke(response)
            }
        }

        oldParseData.addListener(CommandType.OTA_REQUEST.value.toString()) { response ->
            if(response is OTARequestResponse){
                try {
                    otaJob?.cancel()
                    // The shared stream is moved to the requested start, whatever an earlier
                    // request has already read.
                    stream.channel.position(response.start.toLong())
                    // Progress reports the absolute position. For example, start 460 and end 920
                    // give 690 and then 920.
                    val buffer = ByteArray(230)
                    var position = response.start
                    // There is no cancellation check, so the whole range is sent before the
                    // listener returns.
                    while (position < response.end) {
                        val read = stream.read(buffer, 0, minOf(buffer.size, response.end - position))
                        if (read <= 0) break
                        writeDataCallback?.invoke(oldWrite.otaDataCmd(position, buffer.copyOf(read)))
                        position += read
                        progressCallback.invoke(position, fileSize)
                    }
                } catch (e: Exception) {
                    close(stream)
                    failureCallback.invoke(OTANotificationResponse(0,1,0.toChar(),ByteArray(0)))
                    progressCallback.invoke(0,fileSize)
                }
            }
        }

        oldParseData.addListener(CommandType.OTA_COMPLETE.value.toString()) { response ->
            if(response is OTACompleteResponse){
                otaJob?.cancel()
                close(stream)
                completeCallback.invoke(response)
            }
        }

        val currentVer = ByteUtils.versionStrToBytes(currentVersion)
        val targetVer = ByteUtils.versionStrToBytes(targetVersion)
        writeDataCallback?.invoke(oldWrite.otaRequestCmd(target,currentVer,targetVer,crc,fileSize))
    }


    /**
     * Syncs a session through a SyncStatusFile at docDir/<sessionId>.avo, requesting the whole
     * remainder in one command with end Int.MAX_VALUE. Packets with index 0 or more are written
     * through the status file, and a negative index ends the sync. At the end the file is closed
     * and is either converted from Opus to Ogg into the data file (completeAnyway) or renamed to
     * it. completeCallback then gets code 0 with the data file path.
     */
    fun syncRecordingFile2(sessionId: Int,advance:Long, docDir: String, statusCallback:(FileStatusResponse) -> Unit, progressCallback: (Long,Long) -> Unit ,
                          completeCallback: (FileSyncResultResponse) -> Unit,completeAnyway: Boolean= false) {
        // A status file left by an earlier sync of the same session is closed first, so the cache
        // holds one open file per session.
        val oldStatusFile = statusFileCache[sessionId]
        oldStatusFile?.close()
        val dataFile = File("$docDir/$sessionId${RecordFileManager.fileType}")
        val infoFile = SyncStatusFile("$docDir/$sessionId.avo")
        statusFileCache[sessionId] = infoFile
        // Only the first header reply is considered, and it reaches statusCallback only when its
        // size is positive.
        var needHeader = true
        parseBlueData.addListener(CommandType.FILE_HEADER.value.toString()) { response ->
            if (response is FileStatusResponse) {
                if(needHeader) {
                    needHeader = false
                    if (response.size > 0) {
                        statusCallback.invoke(response)
                    }
                }
            }
        }
        // Flags that let the end and completion steps run at most once, even if several end
        // packets arrive.
        var isCompleted = false
        var isEnded = false

        fun onFileSyncComplete() {
            if (isCompleted) {
                return
            }
            isCompleted = true
            logD("sync file end....convert....")
            infoFile.close()
            if (completeAnyway) {
                Opus2Ogg.convertOpus2Ogg(infoFile.absolutePath(), dataFile.absolutePath)
                infoFile.delete()
            } else {
                infoFile.renameTo(dataFile)
            }
            completeCallback.invoke(FileSyncResultResponse(0, dataFile.absolutePath))
            parseBlueData.removeVoiceListener(sessionId)
        }

        fun handleOnEnd() {
            if (isEnded) {
                return
            }
            isEnded = true
            logD("sync file end....")
            // Completion waits for the status file's offset callback, so conversion happens only
            // after that callback fires.
            infoFile.getOffset { _, _ ->
                onFileSyncComplete()
            }
        }

        // Progress is advance plus the status file length, with -1 as the total.
        parseBlueData.addListener("voice$sessionId") { response ->
            if (response is VoicePackageResponse) {
                if(response.index >= 0) {
                    val contentSize =
                        infoFile.write(response).let { infoFile.length() }
                    progressCallback.invoke(advance + contentSize, -1L)
                }else{
                    handleOnEnd()
                }
            }
        }


        // An abort reply closes the file, drops the voice listener and reports code -1 with the
        // data file path. The .avo file is neither renamed nor deleted here.
        parseBlueData.addListener(CommandType.SEND_STOP_TRANSFORM_FILE.value.toString()) {
            if (it is FileAbortResponse) {
                infoFile.close()
                parseBlueData.removeVoiceListener(sessionId)
                completeCallback.invoke(FileSyncResultResponse(-1, dataFile.absolutePath))
            }
        }

        // start(advance) runs before getOffset, and the first value getOffset delivers becomes the
        // start position of the transfer command.
        infoFile.start(advance)
        infoFile.getOffset { it, _ ->
            writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, it.toInt(), Int.MAX_VALUE))
        }

    }


    /**
     * uid is the current time in whole seconds; it tags the request and keys the page cache.
     * Example: with totals 25 and pages of 10, 10 and 5, the callback fires once, after the third
     * page, with all 25 items. liveData receives each page as it arrives.
     */
    fun getRecordingList(page: Int,callback: (SessionListResponse) -> Unit): LiveData<SessionListResponse> {
        val uid = (System.currentTimeMillis() / 1000).toInt()
        val liveData = MutableLiveData<SessionListResponse>()
        parseBlueData.addListener(CommandType.SESSION_LIST.value.toString()) { response ->
            if (response is SessionListResponse) {
                val value = sessionListCache.getOrPut(uid){ mutableListOf() }
                value.addAll(response.item)
                // The entry is removed once complete, so any further page for the same uid starts
                // a new list.
                if(value.size >= response.totals){
                    callback.invoke(response.copy(item = value.toList()))
                    sessionListCache.remove(uid)
                }
                liveData.postValue(response)


            }
        }

        writeDataCallback?.invoke(writeBlueData.sessionListCmd(page,uid))
        return liveData
    }

    /**
     * Reply handling is delegated to OpenWifiCallback, which also receives this agent.
     */
    fun openWifi(callback: (WifiOpenResponse) -> Unit) {
        parseBlueData.addListener(CommandType.WIFI_OPEN.value.toString(), OpenWifiCallback(callback, this))

        writeDataCallback?.invoke(writeBlueData.wifiOpenCmd())
    }

    fun deleteRecordingFile(sessionId: Int, callback: (FileDeleteResponse) -> Unit) {
        parseBlueData.addListener(CommandType.RECEIVE_FILE_DELETE.value.toString()) { response ->
            if (response is FileDeleteResponse) {
                callback.invoke(response)
            }
        }
        logD("BlueAgent delete file $sessionId")
        // The session id is sent as its decimal string.
        writeDataCallback?.invoke(writeBlueData.fileDeleteCmd(sessionId.toString()))
    }

    fun clearAllRecordings(callback: (FileClearResponse) -> Unit) {
        parseBlueData.addListener(CommandType.FILE_CLEAR.value.toString()) { response ->
            if (response is FileClearResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.fileClearCmd())
    }

    /**
     * When the current time is within 2000 ms of lastGetMac, it replies at once with code -1 and a
     * six-byte zero array and sends nothing.
     */
    fun readGeneralInfo(callback: (GeneralInfoResponse) -> Unit) {
        val current = System.currentTimeMillis()
        if(current - lastGetMac < 2000){
            callback.invoke(GeneralInfoResponse(-1,"请求频繁", ByteArray(6)))
            return
        }
        parseBlueData.addListener(CommandType.READ_INFORMATION.value.toString()) { response ->
            if (response is GeneralInfoResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.readInformationCmd())
    }

    /**
     * Starts a transfer from start with end -1 and forwards each voice packet's raw data. No index
     * check is made, so negative-index packets are forwarded too.
     */
    fun requestRealTimeAudioStream(sessionId: Int, start: Int, callback: (ByteArray) -> Unit) {
        parseBlueData.addListener("voice$sessionId") { response ->
            if (response is VoicePackageResponse) {
                callback.invoke(response.data)
            }
        }

        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, start, -1))
    }

    fun setGeneralSettings(settings: GeneralSettingsResponse, callback: (GeneralSettingsResponse) -> Unit) {
        parseBlueData.addListener(CommandType.GENERAL_SETTINGS.value.toString()) { response ->
            if (response is GeneralSettingsResponse) {
                callback.invoke(response)
            }
        }

        // The payload is a leading 2 followed by five settings values. toByte keeps only the low 8
        // bits, so 300 is sent as 44.
        val data = byteArrayOf(
            2,
            settings.recSecret.toByte(),
            settings.recScene.toByte(),
            settings.recMode.toByte(),
            settings.micGain.toByte(),
            settings.adcGain.toByte()
        )

        writeDataCallback?.invoke(writeBlueData.generalSettingsCmd(data))
    }


    fun getGeneralSettings(callback: (GeneralSettingsResponse) -> Unit) {
        parseBlueData.addListener(CommandType.GENERAL_SETTINGS.value.toString()) { response ->
            if (response is GeneralSettingsResponse) {
                callback.invoke(response)
            }
        }

        // The single byte 1, against 2 in setGeneralSettings, is the whole payload. Both methods
        // register on the GENERAL_SETTINGS key.
        val data = byteArrayOf(1)

        writeDataCallback?.invoke(writeBlueData.generalSettingsCmd(data))
    }


    /**
     * No listener is registered, so no reply reaches the caller.
     */
    fun factoryReset() {
        writeDataCallback?.invoke(writeBlueData.factoryResetCmd())
    }

    fun enableUSBMode(enable: Boolean, callback: (EnableUSBResponse) -> Unit) {
        parseBlueData.addListener(CommandType.ENABLE_USB.value.toString()) { response ->
            if (response is EnableUSBResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.enableUsbCmd(enable))
    }

    /**
     * Replacing lastSyncFileId ends the watchdog loop of syncRecordingFile and makes
     * syncRecordingFileNew ignore further packets. After the stop command is sent, every cached
     * SyncStatusFile is closed and the cache emptied.
     */
    fun stopRecordingSync(callback: (FileAbortResponse) -> Unit) {
        parseBlueData.addListener(CommandType.SEND_FILE_DELETE_OR_RECEIVE_STOP_REC.value.toString()) { response ->
            if (response is FileAbortResponse) {
                callback.invoke(response)
            }
        }

        lastSyncFileId.set(System.currentTimeMillis())
        logD("BlueAgent 请求下一组包  停止 ${lastSyncFileId.get()}")

        writeDataCallback?.invoke(writeBlueData.stopTransformFileCmd())
        statusFileCache.entries.forEach { (_, file) ->
            file.close()
        }
        statusFileCache.clear()
    }

    /**
     * Removes the listener keyed "voice" plus the session id and sends the stop command. The
     * status file cache and lastSyncFileId are left as they are.
     */
    fun stopSyncRecordingLiveData(sessionId: Int) {
        parseBlueData.removeVoiceListener("voice$sessionId")
        writeDataCallback?.invoke(writeBlueData.stopTransformFileCmd())
    }

    /**
     * Nothing is kept on disk: every packet, including any with a negative index, goes straight to
     * dataCallback from a listener keyed "syncRecordingLiveData_voice" plus the session id.
     */
    fun syncRecordingLiveData(sessionId: Int, start: Int, statusCallback: (FileStatusResponse) -> Unit,
                              dataCallback: (VoicePackageResponse) -> Unit) {
        var needHeader = true
        parseBlueData.addListener(CommandType.FILE_HEADER.value.toString()) { response ->
            if (response is FileStatusResponse) {
                if(needHeader) {
                    needHeader = false
                    if (response.size > 0) {
                        statusCallback.invoke(response)
                    }
                }
            }
        }

        parseBlueData.addListener("syncRecordingLiveData_voice$sessionId") { response ->
            if (response is VoicePackageResponse) {
                dataCallback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, start, Int.MAX_VALUE))
    }


    fun syncTime(useUTC: Boolean, callback: (TimeResponse) -> Unit) {
        parseBlueData.addListener(CommandType.TIME.value.toString()) { response ->
            if (response is TimeResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.timeCmd(useUTC))
    }

    /**
     * No reply is awaited.
     */
    fun unbind(uid: Int) {
        writeDataCallback?.invoke(writeBlueData.unbindCmd(uid))
    }

    fun pauseRecording(sessionId: Int, callback: (RecordingPauseResponse) -> Unit) {
        parseBlueData.addListener(CommandType.RECORDING_PAUSE.value.toString()) { response ->
            if (response is RecordingPauseResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.recordingPauseCmd(sessionId))
    }

    /**
     * The command takes advance before sessionId.
     */
    fun resumeRecording(sessionId: Int, advance: Int, callback: (RecordingResumeResponse) -> Unit) {
        parseBlueData.addListener(CommandType.RECORDING_RESUME.value.toString()) { response ->
            if (response is RecordingResumeResponse) {
                callback.invoke(response)
            }
        }

        writeDataCallback?.invoke(writeBlueData.recordingResumeCmd(advance, sessionId))
    }

    /**
     * Resumable sync that appends packets straight to docDir/<sessionId><fileType> and requests
     * the data in 1600-byte windows. The start offset is the existing file's length, so a repeated
     * call continues where an earlier one stopped.
     */
    @Throws(IOException::class)
    fun syncRecordingFileNew(sessionId: Int, advance:Long, docDir: String, statusCallback:(FileStatusResponse) -> Unit, progressCallback: (Long,Long) -> Unit ,
                              completeCallback: (FileFooterResponse) -> Unit) {
        // This call's token. Packets arriving after stopRecordingSync or a newer sync has replaced
        // it are ignored.
        val syncFileId = System.currentTimeMillis()
        this.lastSyncFileId.set(syncFileId)

        val m4ps = File("$docDir/$sessionId${RecordFileManager.fileType}")
        // Example: an existing 3200-byte file gives a first request for 3200 until 4800.
        val startIndex = if (m4ps.exists()) m4ps.length().toInt() else 0
        if (!m4ps.exists()) {
            m4ps.createNewFile()
        }

        var needHeader = true
        parseBlueData.addListener(CommandType.FILE_HEADER.value.toString()) { response ->
            if (response is FileStatusResponse) {
                if(needHeader) {
                    needHeader = false
                    if (response.size > 0) {
                        statusCallback.invoke(response)
                    }
                }
            }
        }

        var reviceSize = 0
        var needRevicer = true
        val packageSize = 1600
        parseBlueData.addListener("voice$sessionId") { response ->
            if (response is VoicePackageResponse && needRevicer && lastSyncFileId.get() == syncFileId) {
                if(response.index >= 0) {
                    // The file is opened in append mode for each packet, so nothing stays open
                    // between packets.
                    FileOutputStream(m4ps, true).use { it.write(response.data) }
                    reviceSize += response.data.size
                    progressCallback.invoke(advance + m4ps.length(), -1L)
                    //当前数据段接收完后请求下一段
                    if (reviceSize >= packageSize) {
                        // The next window starts at the file's length, not at start plus 1600. For
                        // example, after 1700 bytes received from 3200, the next request is 4900
                        // until 6500.
                        reviceSize = 0
                        val start = m4ps.length().toInt()
                        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, start, start + packageSize))
                    }
                }else{
                    // On the end packet, reception stops and the listener is removed before
                    // completion is reported with code 0.
                    needRevicer = false
                    parseBlueData.removeVoiceListener("voice$sessionId")
                    completeCallback.invoke(FileFooterResponse(sessionId, 0))
                }
            }
        }


        parseBlueData.addListener(CommandType.SEND_STOP_TRANSFORM_FILE.value.toString()) {
            // The device's stop frame arrives as a FileFooterResponse. Before the end packet it
            // stops reception and goes to statusCallback as status 4, not to completeCallback.
            if (it is FileFooterResponse && needRevicer) {
                needRevicer = false
                statusCallback.invoke(FileStatusResponse(sessionId, 4))
            }
        }

        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, startIndex, startIndex + packageSize))

    }

    /**
     * Sync with gap detection: packets are appended to docDir/<sessionId>.avo in 9000-byte
     * windows, resuming from that file's length. On the end packet the .avo file is converted
     * (completeAnyway) or renamed into the final data file. Unless completeAnyway is set, a
     * watchdog thread re-requests the current window once a gap is seen and no packet has arrived
     * for 200 ms.
     */
    @Throws(IOException::class)
    fun syncRecordingFile(sessionId: Int, advance:Long = 0,docDir: String, statusCallback:(FileStatusResponse) -> Unit,progressCallback: (Long,Long) -> Unit ,
                          completeCallback: (FileSyncResultResponse) -> Unit,completeAnyway: Boolean= false) {
        val syncFileId = System.currentTimeMillis()
        this.lastSyncFileId.set(syncFileId)
        logD("BlueAgent 请求下一组包 设置   ${this.lastSyncFileId}")

        val m4ps = File("$docDir/$sessionId${RecordFileManager.fileType}") //音频
        val avoFile = File("$docDir/$sessionId.avo")
        // Resuming uses the .avo length, not the final file's length.
        val startIndex = if (avoFile.exists()) avoFile.length().toInt() else 0
        if (!avoFile.exists()) {
            avoFile.createNewFile()
        }

        var needHeader = true
        parseBlueData.addListener(CommandType.FILE_HEADER.value.toString()) { response ->
            if (response is FileStatusResponse) {

                if(needHeader) {
                    needHeader = false
                    if (response.size > 0) {
                        statusCallback.invoke(response)
                    }
                }

            }
        }

        var reviceSize = 0
        var needRevicer = true
        // These values are shared between the listener and the watchdog thread, hence atomics.
        // They hold the time of the last packet, the window to re-request, whether a re-request is
        // pending and whether it has been posted.
        val lastReviceFileTime = AtomicLong(0)
        val newStartPostion = AtomicInteger(0)
        val newEndPostion = AtomicInteger(0)
        val needRetry = AtomicBoolean(false)
        val retrySent = AtomicBoolean(false)
        // Index of the last accepted packet in the current window. At -1, the next packet is
        // accepted whatever its index.
        var lastPackageIndex = -1
        var retryCount = 0
        val packageSize = 9000
        if(!completeAnyway) {
            //超过200ms未收到数据时停止传输并重新请求当前数据段
            Thread {
                // Runs until lastSyncFileId changes. That happens when the file ends, on an abort
                // reply, when stopRecordingSync runs, or when another sync call starts. The thread
                // has no other stop condition.
                while (this.lastSyncFileId.get() == syncFileId) {
                    // needRetry stays set until an in-order packet is accepted, so the stop and
                    // re-request pair is posted again on every 100 ms pass while nothing arrives.
                    if (System.currentTimeMillis() - lastReviceFileTime.get() > 200 && needRetry.get()) {
                        // Both actions go through SmartVox.postCmd rather than writeDataCallback,
                        // and the window atomics are passed themselves rather than their values.
                        SmartVox.postCmd(StopTransferAction(this),
                            null,
                            null,
                            false,
                            CommandType.SEND_STOP_TRANSFORM_FILE
                        )

                        // Resets the window counter so the resent window is counted from zero.
                        reviceSize = 0
                        SmartVox.postCmd(
                            FileHeaderRequestAction(this, sessionId, newStartPostion, newEndPostion),
                            null, null,
                            false, CommandType.FILE_HEADER
                        )
                        retrySent.set(true)
                    }
                    Thread.sleep(100)
                }
            }.start()
        }
        parseBlueData.addListener("voice$sessionId") { response ->
            if (response is VoicePackageResponse && needRevicer) {
                // Every packet, even one dropped below, refreshes the watchdog timestamp.
                lastReviceFileTime.set(System.currentTimeMillis())
                // Packets still in flight after a gap, and the file's end, are dropped until the
                // range is requested again.
                if (needRetry.get() && !retrySent.get()) {
                    return@addListener
                }
                if(response.index >= 0) {
                    // Gap example: after indices 0, 1 and 2, a packet with index 4 is dropped. The
                    // new window then starts at the current .avo length and needRetry is set, and
                    // the watchdog re-requests it after 200 ms without packets.
                    if (lastPackageIndex >= 0 && response.index != lastPackageIndex + 1) {
                        //丢包后从已接收位置重新请求
                        if (retryCount < maxRetryCount) {
                            retryCount++
                            lastPackageIndex = -1
                            val start = avoFile.length().toInt()
                            newStartPostion.set(start)
                            newEndPostion.set(start + packageSize)
                            retrySent.set(false)
                            needRetry.set(true)
                        }
                        return@addListener
                    }
                    // An accepted in-order packet clears any pending retry.
                    needRetry.set(false)
                    lastPackageIndex = response.index
                    FileOutputStream(avoFile, true).use { it.write(response.data) }
                    reviceSize += response.data.size
                    progressCallback.invoke(advance + avoFile.length(), -1L)
                    if (reviceSize >= packageSize) {
                        reviceSize = 0
                        // Index tracking restarts with each window, so the first packet of the
                        // next window is accepted whatever its index.
                        lastPackageIndex = -1
                        val start = avoFile.length().toInt()
                        newStartPostion.set(start)
                        newEndPostion.set(start + packageSize)
                        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, start, start + packageSize))
                    }

                }else {
                    // The end packet bumps lastSyncFileId so the watchdog loop exits, then removes
                    // the voice listener before converting or renaming.
                    needRevicer = false
                    lastSyncFileId.set(System.currentTimeMillis())
                    parseBlueData.removeVoiceListener("voice$sessionId")
                    if (completeAnyway) {
                        Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath, m4ps.absolutePath)
                        avoFile.delete()
                    } else {
                        avoFile.renameTo(m4ps)
                    }
                    completeCallback.invoke(FileSyncResultResponse(0, m4ps.absolutePath))
                }
            }
        }



        // Only the first abort while receiving reports failure, with the session id in place of a
        // path. The device's stop frame arrives as a FileFooterResponse.
        parseBlueData.addListener(CommandType.SEND_STOP_TRANSFORM_FILE.value.toString()) { response ->
            if(response is FileFooterResponse && needRevicer){
                needRevicer = false
                // compareAndSet replaces the token only if it is still this call's, leaving a
                // newer sync's token in place.
                lastSyncFileId.compareAndSet(syncFileId, System.currentTimeMillis())
                completeCallback.invoke(FileSyncResultResponse(-1, sessionId.toString()))
            }
        }

        // For an empty .avo file, the first request is 0 until 9000.
        writeDataCallback?.invoke(writeBlueData.startTransformFileCmd(sessionId, startIndex, startIndex + packageSize))
    }

    /**
     * Holds handleOnEnd, whose once-only flags are Ref.BooleanRef boxes so that separate lambdas
     * can share them.
     */
    internal companion object {
        // The end of a syncRecordingFile2 transfer, shared by its package and footer handlers.
        internal fun handleOnEnd(
            hasReceivedEnd: Ref.BooleanRef, avoFile: SyncStatusFile, fileSize: Long, agent: BlueAgent, sessionId: Int,
            hasReceivedComplete: Ref.BooleanRef, isOpus: Boolean, oggFile: File, completeCallback: (FileSyncResultResponse) -> Unit
        ) {
            // The first call sets hasReceivedEnd, and later calls return at once. It then passes
            // the size, agent, flags, files and callback to BlueAgentSyncFileHandleOnEnd through
            // avoFile.getOffset.
            if (hasReceivedEnd.element) {
                return
            }
            hasReceivedEnd.element = true
            logD("sync file end....")
            avoFile.getOffset(BlueAgentSyncFileHandleOnEnd(fileSize, agent, sessionId, hasReceivedComplete, avoFile, isOpus, oggFile, completeCallback))
        }
    }
}

/**
 * Once-only completion. It closes the status file, then converts it to Ogg into oggFile when
 * isOpus, or otherwise renames it to oggFile. It reports code 0 with oggFile's path and then
 * removes the session's voice listener from the agent's parser. The Ref flag lets callers outside
 * this function see that completion has already run.
 */
internal fun syncRecordingFile2OnFileSyncComplete(
    hasReceivedComplete: Ref.BooleanRef, avoFile: SyncStatusFile, isOpus: Boolean, oggFile: File,
    completeCallback: (FileSyncResultResponse) -> Unit, agent: BlueAgent, sessionId: Int
) {
    if (hasReceivedComplete.element) {
        return
    }
    hasReceivedComplete.element = true
    logD("sync file end....convert....")
    avoFile.close()
    if (isOpus) {
        Opus2Ogg.convertOpus2Ogg(avoFile.absolutePath(), oggFile.absolutePath)
        avoFile.delete()
    } else {
        avoFile.renameTo(oggFile)
    }
    completeCallback(FileSyncResultResponse(0, oggFile.absolutePath))
    agent.parseBlueData.removeVoiceListener(sessionId)
}
