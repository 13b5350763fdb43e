/*
 * Drives a recorder device over a Wi-Fi link. Each request is encoded as a WifiDataVo command
 * packet and pushed out through the write callback. Incoming packets enter reviceWifiData, which
 * dispatches them by their cmder number to the callbacks that earlier requests stored. Downloads
 * take one of two paths: downFile with saveFileData appends packets to a .avo file, tracked by the
 * file's length, while downFile2 with saveFileData2 writes them through the SyncStatusFile in a
 * DownloadTask. Both paths end by converting or renaming the .avo into the record file type. An
 * embedded WebSocket server carries the bytes, and setWriteData must be called first, because
 * until then every send silently reports success.
 */
package com.zalneto.qhsdr.core

import com.google.gson.Gson
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.logI
import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.model.response.CleanFileRequestVo
import com.zalneto.qhsdr.model.response.FileDownloadProgressVo
import com.zalneto.qhsdr.model.response.FileDownloadRequestVo
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.FileListRequestVo
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.HandShakeResponseVo
import com.zalneto.qhsdr.model.response.HeartBeatResponseVo
import com.zalneto.qhsdr.model.response.SessionListResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import com.zalneto.qhsdr.model.response.WifiDataVo
import com.zalneto.qhsdr.model.response.WifiOPerResponseVo

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class WifiAgent {
    /**
     * Request of the downFile path; saveFileData reads its base path, session, scene and size, and
     * does nothing while it is null.
     */
    private var downloadReqVo: FileDownloadRequestVo? = null
    /**
     * Progress and finish callbacks of the downFile path; they are stored only after the cmder 12
     * request was handed off, and any later request replaces them.
     */
    private var processCallback: ((FileDownloadProgressVo) -> Unit)? = null
    private var finishCallback: ((WifiOPerResponseVo) -> Unit)? = null
    /**
     * Set before sending cmder 11 and answered when the device's session list arrives in
     * reviceWifiData.
     */
    private var getFileListCallback: ((SessionListResponse) -> Unit)? = null
    private var delFileCallback: ((WifiOPerResponseVo) -> Unit)? = null
    /**
     * Outgoing byte sink; a return value of 1 means the link is not connected, and any other
     * value, including null, counts as sent.
     */
    private var writeDataCallback: ((ByteArray) -> Int?)? = null
    internal var stopWifiCallback: ((WifiOPerResponseVo) -> Unit)? = null
    private var heartCallback: ((HeartBeatResponseVo) -> Unit)? = null
    private var sharkHandCallback: ((HandShakeResponseVo) -> Unit)? = null
    /**
     * Sent back to the device in the cmder 1 reply to its cmder 2 token check.
     */
    internal var token: String = ""
    /**
     * Active downFile2 transfer; each downFile2 call replaces it, and the completion path only
     * clears it when it still holds the same task.
     */
    internal var downloadFileTask: DownloadTask? = null

    private var webSocketServer: WebSocketServer? = null
    /**
     * Last connection that sent a message, not the last one opened, so replies go to whichever
     * client spoke most recently.
     */
    private var webSocketClient: WebSocket? = null
    private var webSocketStatusCallback: ((Int, String) -> Unit)? = null
    private var webSocketNewClientCallback: (() -> Unit)? = null
    private var webSocketMessageCallback: ((ByteArray) -> Unit)? = null
    private var webSocketCloseCallback: ((Int, String, Boolean) -> Unit)? = null
    private var webSocketErrorCallback: ((Throwable) -> Unit)? = null

    fun clear() {
    }

    /**
     * Returns a failure object only when the sink returns 1. Any other result is treated as
     * success, so a result of 0, null, or a missing sink all yield null.
     */
    internal fun sendWifiData(vo: WifiDataVo): WifiOPerResponseVo? {
        logD("WifiAgent sendWifiData:$vo")
        val res = vo.toWriteData()
        var ret = writeDataCallback?.invoke(res)
        if (ret == 1) {
            return WifiOPerResponseVo("not connect", -1)
        }
        return null
    }

    /**
     * 停止WIFI服务
     */
    fun stopWifi(callback: (WifiOPerResponseVo) -> Unit) {
        // Command 4 with status 1; the given callback hears only of a failed send, while the
        // device's own cmder 4 goes to stopWifiCallback.
        val req = WifiDataVo()
        req.cmder = 4
        req.jsonStr = "{\"status\":1}"
        sendWifiData(req)?.let { callback(it) }
    }

    /**
     * 获取文件列表
     */
    fun getFileList(request: FileListRequestVo, callback: (SessionListResponse) -> Unit) {
        val req = WifiDataVo()
        req.cmder = 11
        // The single flag is inserted as-is, so the JSON is only valid if its string form is a
        // JSON literal.
        req.jsonStr =
            "{\"uid\":${request.uid},\"start\":${request.startSession},\"single\":${request.single}}"
        getFileListCallback = callback
        // The real answer arrives asynchronously as cmder 11; on a failed send the callback gets a
        // SessionListResponse built with no arguments instead.
        val myRes = sendWifiData(req)
        if (myRes != null) {
            callback(SessionListResponse())
        }
    }

    /**
     * 删除文件
     */
    fun deleteFile(request: CleanFileRequestVo, callback: (WifiOPerResponseVo) -> Unit) {
        try {
            val req = WifiDataVo()
            req.cmder = 14
            req.jsonStr = "{\"session\":${request.sessionId},\"scene\":${request.scene}}"
            // delFileCallback is only replaced when the send went out, so a failed send leaves the
            // previous delete callback in place.
            val myRes = sendWifiData(req)
            if (myRes == null) {
                delFileCallback = callback
            } else {
                callback(myRes)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //下载文件
    fun downFile(
        request: FileDownloadRequestVo,
        onProgress: (FileDownloadProgressVo) -> Unit,
        onComplete: (WifiOPerResponseVo) -> Unit,
    ) {
        downloadReqVo = request
        // Resume point is the current length of the partial .avo file, e.g. 4000 bytes already
        // saved against a fileSize of 10000 makes the next request start at 4000.
        val avoFilePath = "${request.fileBasePath}/${request.sessionId}.avo"
        var avoFile = File(avoFilePath)
        val mStart = if (avoFile.exists()) {
            avoFile.length()
        } else {
            0
        }
        val oggFilePath = "${request.fileBasePath}/${request.sessionId}${RecordFileManager.fileType}"
        val oggFile = File(oggFilePath)
        // An existing converted file wins over any partial data, so an already finished session
        // completes at once with its path.
        if (oggFile.exists()) {
            onComplete(WifiOPerResponseVo("success", 0, oggFile.absolutePath))
            return
        }
        // Partial file already holds the full size: convert on a T240 device, otherwise rename,
        // synchronously on the caller's thread, then report success.
        if (mStart >= request.fileSize) {
            //文件全部下载完成
            if (DeviceSettingsManager.isT240()) {
                logD("convertOpus2Ogg....")
                Opus2Ogg.convertOpus2Ogg(
                    avoFile.absolutePath,
                    oggFile.absolutePath
                )
                logD("convertOpus2Ogg end....")
            } else {
                logD("rename file....${avoFile.absolutePath},${oggFile.absolutePath}")
                avoFile.renameTo(oggFile)
            }
            onComplete(WifiOPerResponseVo("success", 0, oggFile.absolutePath))
        } else {
            //开始同步获取文件
            val req = WifiDataVo()
            req.cmder = 12
            // Asks for the missing byte range from mStart to the full size; the data then arrives
            // as cmder 13 packets handled by saveFileData.
            req.jsonStr =
                "{\"session\":${request.sessionId},\"scene\":${request.scene},\"start\":${mStart},\"end\":${request.fileSize}}"
            val myRes = sendWifiData(req)
            if (myRes == null) {
                finishCallback = onComplete
                processCallback = onProgress
            } else {
                // On a failed send the request state is dropped so stray packets are ignored by
                // saveFileData.
                downloadReqVo = null
                finishCallback = null
                onComplete(myRes)
            }
        }
    }

    //下载文件 2
    fun downFile2(
        sessionId: Int,
        fileSize: Long,
        docDir: String,
        statusCallback: (response: FileStatusResponse) -> Unit,
        progressCallback: (current: Long, total: Long) -> Unit,
        completeCallback: (response: FileFooterResponse) -> Unit,
        onError: (Int, String) -> Unit,
        scene: Int = 0,
    ) {
        // Partial data goes through a SyncStatusFile, while the finished file sits beside it with
        // the record file type.
        val avoFile = SyncStatusFile("${docDir}/${sessionId}.avo")
        val oggFile = File("${docDir}/${sessionId}${RecordFileManager.fileType}")
        // The task is stored before the existence check, so downloadFileTask points at this
        // session even when the method returns early.
        downloadFileTask = DownloadTask(
            avoFile, oggFile, sessionId, fileSize, progressCallback,
            completeCallback, statusCallback, scene = scene, onError = onError
        )
        // Local copy lets the offset callback and coroutine keep working on this task even if a
        // later downFile2 call replaces the field.
        val task = downloadFileTask!!
        if (downloadFileTask!!.oggFile.exists()) {
            completeCallback(FileFooterResponse(sessionId, 0))
            return
        }
        // The file is started with the expected total before getOffset is asked which range is
        // still missing.
        downloadFileTask!!.avoFile.start(fileSize)
        //开始同步获取文件
        downloadFileTask!!.avoFile.getOffset { start, end ->
            task.start = start
            task.end = end
            logD("start sync getOffset ${start} ${end}....")
            // A start below fileSize means data is still missing, so the device is asked for that
            // range with command 12.
            if (start != fileSize) {
                val req = WifiDataVo()
                req.cmder = 12
                req.jsonStr =
                    "{\"session\":${sessionId},\"scene\":${scene},\"start\":${start},\"end\":${end}}"
                val myRes = sendWifiData(req)
                // Failed send closes the partial file and reports -1 through onError without
                // clearing downloadFileTask.
                if (myRes != null) {
                    onError(-1, "server not connected....")
                    task.avoFile.close()
                }
            } else {
                // Whole file present: closing, converting and renaming run on the IO dispatcher
                // instead of the caller's thread, and completion is reported from there.
                CoroutineScope(Dispatchers.IO).launch {
                    logD("close avo file....")
                    task.avoFile.close()
                    logD("DeviceSettingsManager.isT240 ${DeviceSettingsManager.isT240()}")
                    if (DeviceSettingsManager.isT240()) {
                        logD("convertOpus2Ogg....${task.avoFile.absolutePath()},${task.oggFile.absolutePath}")
                        Opus2Ogg.convertOpus2Ogg(
                            task.avoFile.absolutePath(),
                            task.oggFile.absolutePath
                        )
                        logD("convertOpus2Ogg end....")
                    } else {
                        logD("rename file....${task.avoFile.absolutePath()},${task.oggFile.absolutePath}")
                        task.avoFile.renameTo(File(task.oggFile.absolutePath))
                    }
                    // Identity check keeps a newer download that replaced this one from being
                    // cleared.
                    if (downloadFileTask === task) downloadFileTask = null
                    completeCallback(FileFooterResponse(sessionId, 0))
                }
            }
        }
    }

    fun setWriteData(callback: (ByteArray) -> Int?) {
        writeDataCallback = callback
    }

    fun setStopWifiCallback(callback: (WifiOPerResponseVo) -> Unit) {
        stopWifiCallback = callback
    }

    fun setHeartCallback(callback: (HeartBeatResponseVo) -> Unit) {
        heartCallback = callback
    }

    fun setSharkHandCallback(callback: (HandShakeResponseVo) -> Unit) {
        sharkHandCallback = callback
    }

    fun setToken(newToken: String) {
        token = newToken
    }

    /**
     * Entry point for every packet from the device. Parse and dispatch errors are caught and
     * logged here, so a malformed packet never propagates to the caller.
     */
    fun reviceWifiData(buffer: ByteArray) {
        try {
            val vo = WifiDataVo()
            vo.init(buffer)
            // Voice packets (13) are logged at info level and all other commands at debug level.
            if (13 != vo.cmder) logD("receive ${vo.cmder}, ${vo.jsonStr}")
            else logI("receive ${vo.cmder}, ${vo.jsonStr}")
            when (vo.cmder) {
                1 -> {
                    //握手
                    val sharkHandRes =
                        Gson().fromJson<HandShakeResponseVo>(
                            vo.jsonStr,
                            HandShakeResponseVo::class.java
                        )
                    // A null parse result throws here and is caught by the outer handler, so the
                    // callback only ever sees a parsed response.
                    sharkHandCallback?.invoke(sharkHandRes!!)
                    logD("收到设备cmder=1，握手成功")
                }

                2 -> {
                    //设备发来token校验
                    logD("收到设备cmder=2，发送token并启动5秒超时")
                    //App向设备发送token校验
                    val req = WifiDataVo()
                    // Token reply uses cmder 1 with the current time in whole seconds, e.g. 12345
                    // ms becomes 12.
                    req.cmder = 1
                    req.jsonStr = "{\"token\":\"${token}\",\"stamp\":${System.currentTimeMillis() / 1000}}"
                    sendWifiData(req)
                }

                3 -> {
                    //心跳请求
                    val req = WifiDataVo()
                    // Heartbeat is answered with an empty cmder 3 before the device's payload is
                    // parsed and passed on.
                    req.cmder = 3
                    sendWifiData(req)
                    heartCallback?.invoke(
                        Gson().fromJson(vo.jsonStr, HeartBeatResponseVo::class.java)
                    )
                }

                4 -> {
                    //关闭Wifi
                    stopWifiCallback?.invoke(WifiOPerResponseVo("", 0))
                }

                11 -> {
                    //会话列表回应
                    val obj = JSONObject(vo.jsonStr!!)
                    val uid = obj.getInt("uid")
                    val count = obj.getInt("count")
                    val offset = obj.getInt("offset")
                    val fileList = mutableListOf<FileInfo>()
                    vo.binData?.let { bytes ->
                        ByteArrayInputStream(bytes).let { stream ->
                            for (i in 0..<bytes.size / 10) {
                                val session = ByteUtils.readInt(stream)
                                val fileSize = ByteUtils.readUInt(stream).toLong()
                                val timeStamp = ByteUtils.readShort(stream)
                                fileList.add(FileInfo(session, fileSize, timeStamp))
                            }
                        }
                    }
                    getFileListCallback?.invoke(
                        SessionListResponse(uid, count, offset, fileList)
                    )
                }

                //文件下载状态应答
                12 -> {
                    // Serves both download paths: a non-zero status fails the downFile request
                    // with -2, while any downFile2 task always receives the session and status.
                    val status = JSONObject(vo.jsonStr!!).getInt("status")
                    if (status != 0) {
                        finishCallback?.invoke(WifiOPerResponseVo("设备返回状态不对", -2))
                    }
                    downloadFileTask?.statusCallback?.invoke(
                        FileStatusResponse(
                            JSONObject(vo.jsonStr!!).getInt("session"),
                            status
                        )
                    )
                }

                13 -> {
                    //语音包
                    if (DeviceSettingsManager.isT240()) saveFileData2(vo) else saveFileData(vo)
                }

                14 -> {
                    //删除录音文件应答
                    val status = JSONObject(vo.jsonStr!!).getInt("status")
                    // Status 0 maps to an empty message, and any other status is passed through
                    // with an error text.
                    delFileCallback?.invoke(
                        WifiOPerResponseVo(
                            if (status == 0) "" else "设备返回状态不对", status
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            logE("receive msg error", e.localizedMessage)
        }
    }

    /**
     * Appends one voice packet to the .avo file of downloadReqVo. The file's current length is the
     * single source of progress, and gaps, duplicates and overlaps are resolved against it.
     */
    private fun saveFileData(vo: WifiDataVo) {
        if (null == downloadReqVo) {
            logE("not found file")
        } else {
            val info = JSONObject(vo.jsonStr!!)
            val start = info.getLong("offset")
            val len = info.getInt("length")
            val session = info.getLong("session")
            val end = start + len
            // Negative offsets or lengths, or a length larger than the payload, are rejected
            // before any file access.
            if (start < 0 || len < 0 || vo.binData?.let { len > it.size } == true) {
                logE("invalid voice package offset:$start length:$len")
                return
            }
            val avoFilePath = "${downloadReqVo!!.fileBasePath}/${downloadReqVo!!.sessionId}.avo"
            val oggFilePath = "${downloadReqVo!!.fileBasePath}/${downloadReqVo!!.sessionId}${RecordFileManager.fileType}"
            val file = File(avoFilePath)
            //当前文件大小
            val tempLen = if (file.exists()) {
                file.length()
            } else {
                0L
            }
            // Gap: the packet starts past the saved data, e.g. 3000 bytes saved and a packet at
            // 4000. The device gets cmder 15 for the session, then a new cmder 12 from 3000 to
            // fileSize.
            if (tempLen < start) {
                //重发当前文件
                val scene = downloadReqVo!!.scene
                val req = WifiDataVo()
                req.cmder = 15
                req.jsonStr = "{\"session\":${session},\"scene\":${scene}}"
                sendWifiData(req)
                //重发跳转
                val start = tempLen
                val end = downloadReqVo!!.fileSize
                val req2 = WifiDataVo()
                req2.cmder = 12
                req2.jsonStr = "{\"session\":${session},\"scene\":${scene},\"start\":${start},\"end\":${end}}"
                sendWifiData(req2)
                return
            }

            // Packet already fully on disk (a duplicate): only progress is reported, with 0 newly
            // saved bytes.
            if (tempLen >= end) {
                processCallback?.invoke(
                    FileDownloadProgressVo(
                        process = (100 * tempLen / downloadReqVo!!.fileSize).toFloat(),
                        dataLen = tempLen,
                        saveDataLen = 0
                    )
                )
                return
            }

            try {
                FileOutputStream(avoFilePath, true).use { fos ->
                    // 只追加本包中尚未写入文件的部分
                    val overOffSet = (end - tempLen).toInt()
                    vo.binData?.let { bytes ->
                        val totalOffset = len - overOffSet
                        fos.write(bytes, totalOffset, overOffSet)
                        processCallback?.invoke(
                            FileDownloadProgressVo(
                                process = (100 * end / downloadReqVo!!.fileSize).toFloat(),
                                dataLen = end,
                                saveDataLen = overOffSet.toLong()
                            )
                        )
                    }
                }
            } catch (e: IOException) {
                // A write failure ends the download through finishCallback with -1 and skips the
                // completion check.
                finishCallback?.invoke(WifiOPerResponseVo((e.localizedMessage), -1))
                return
            }
            // Reaching fileSize finishes the transfer: convert or rename, then report the finished
            // path.
            if (end >= downloadReqVo!!.fileSize) {
                //结束时转换成语音包
                if (DeviceSettingsManager.isT240()) {
                    logD("convertOpus2Ogg....")
                    Opus2Ogg.convertOpus2Ogg(
                        avoFilePath,
                        oggFilePath
                    )
                    logD("convertOpus2Ogg end....")
                } else {
                    logD("rename file....${file.absolutePath}")
                    file.renameTo(File(oggFilePath))
                }

                finishCallback?.invoke(WifiOPerResponseVo("success", 0, oggFilePath))
            }
        }
    }

    /**
     * Writes one voice packet for the active DownloadTask. Once the requested range is covered, it
     * asks the file which range is still missing and either re-requests it or finishes.
     */
    private fun saveFileData2(vo: WifiDataVo) {
        val downloadTask = downloadFileTask
        if (null == downloadTask) {
            logE("saveFileData2 avo not found file")
        } else {
            val json = vo.jsonStr
            val info = JSONObject(json!!)
            val start = info.getLong("offset")
            val len = info.getInt("length")
            val session = info.getLong("session")
            val end = start + len
            val bytes = vo.binData
            // Offsets above Int.MAX_VALUE are rejected along with negative values and over-long
            // lengths.
            if (start < 0 || start > Int.MAX_VALUE || len < 0 || (null != bytes && len > bytes.size)) {
                logE("saveFileData2 invalid voice package offset:$start length:$len")
                return
            }
            if (null != bytes) {
                // Packet goes in at its own offset, so order is left to the SyncStatusFile;
                // progress is its length against fileSize.
                downloadTask.avoFile.write(
                    VoicePackageResponse(
                        session.toInt(),
                        0,
                        0,
                        0,
                        len,
                        start,
                        bytes
                    )
                )
                downloadTask.progressCallback?.invoke(
                    downloadTask.avoFile.length(),
                    downloadTask.fileSize
                )
            }
            // End of the range last requested; a packet short of it only reports progress.
            if (end >= downloadTask.end) {
                logD("file receive end and check lost....")
                //收包结束
                downloadTask.avoFile.getOffset { start, end ->
                    logD("getOffset getOffset ${start} ${end}....")
                    // A missing range remains, so the task's window is moved and that range is
                    // requested again with cmder 12.
                    if (start != downloadTask.fileSize) {
                        downloadTask.start = start
                        downloadTask.end = end
                        logD("start sync getOffset ${start} ${end}....")
                        val req = WifiDataVo()
                        req.cmder = 12
                        req.jsonStr =
                            "{\"session\":${downloadTask.sessionId},\"scene\":${downloadTask.scene},\"start\":${start},\"end\":${end}}"
                        val myRes = sendWifiData(req)
                        // Failed send closes the file, clears the active task and reports -1
                        // through the task's onError.
                        if (myRes != null) {
                            downloadFileTask?.avoFile?.close()
                            downloadFileTask = null
                            downloadTask.onError?.invoke(
                                -1,
                                "server not connected...."
                            )
                        }
                    } else {
                        // All data present: finishing runs off the caller's thread, and the task
                        // is cleared only if it is still the active one.
                        CoroutineScope(Dispatchers.IO).launch {
                            logD("close avo file....")
                            downloadTask.avoFile.close()
                            if (DeviceSettingsManager.isT240()) {
                                logD("convertOpus2Ogg....${downloadTask.avoFile.absolutePath()},${downloadTask.oggFile.absolutePath}")
                                Opus2Ogg.convertOpus2Ogg(
                                    downloadTask.avoFile.absolutePath(),
                                    downloadTask.oggFile.absolutePath
                                )
                                logD("convertOpus2Ogg end....")
                            } else {
                                logD("rename file....${downloadTask.avoFile.absolutePath()},${downloadTask.oggFile.absolutePath}")
                                downloadTask.avoFile.renameTo(File(downloadTask.oggFile.absolutePath))
                            }
                            if (downloadFileTask === downloadTask) downloadFileTask = null
                            downloadTask.completeCallback?.invoke(
                                FileFooterResponse(
                                    downloadTask.sessionId,
                                    0
                                )
                            )
                        }
                    }
                }
            } else {
                downloadTask.progressCallback?.invoke(
                    downloadTask.avoFile.length(),
                    downloadTask.fileSize
                )
            }
        }
    }

    /**
     * Callbacks are replaced on every call, even when a server already exists. That existing
     * server is reused and reported as a cached success without being restarted.
     */
    fun startWebSocketServer(
        port: Int,
        statusCallback: (Int, String) -> Unit,
        newClientCallback: () -> Unit,
        messageCallback: (ByteArray) -> Unit,
        closeCallback: (Int, String, Boolean) -> Unit,
        errorCallback: (Throwable) -> Unit,
    ) {
        webSocketStatusCallback = statusCallback
        webSocketNewClientCallback = newClientCallback
        webSocketMessageCallback = messageCallback
        webSocketCloseCallback = closeCallback
        webSocketErrorCallback = errorCallback
        try {
            if (null == webSocketServer) {
                // The second constructor argument is the library's decoder thread count.
                webSocketServer = object : WebSocketServer(InetSocketAddress(port), 1) {
                    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
                        webSocketNewClientCallback?.invoke()
                    }

                    override fun onClose(
                        conn: WebSocket,
                        code: Int,
                        reason: String,
                        remote: Boolean
                    ) {
                        webSocketCloseCallback?.invoke(code, reason, remote)
                    }

                    override fun onMessage(conn: WebSocket, message: String) {
                        // Any incoming message makes its sender the reply target for
                        // sendWebSocketMessage.
                        webSocketClient = conn
                        webSocketMessageCallback?.invoke(message.toByteArray())
                    }

                    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
                        webSocketClient = conn
                        webSocketMessageCallback?.invoke(message.array())
                    }

                    override fun onError(socket: WebSocket?, ex: Exception) {
                        println("server Error ${socket?.remoteSocketAddress?.hostString} Exception:${ex.localizedMessage}")
                        webSocketErrorCallback?.invoke(ex)
                    }

                    override fun onStart() {
                        webSocketStatusCallback?.invoke(0, "success")
                    }
                }
                // Address reuse is set before start so the port can be bound again soon after a
                // stop.
                webSocketServer!!.setReuseAddr(true)
                webSocketServer?.start()
            } else {
                statusCallback(0, " from cache success")
            }
        } catch (e: Exception) {
            // Failures thrown while building or starting are passed to the error callback and
            // reported as status -1.
            webSocketErrorCallback?.invoke(e)
            webSocketStatusCallback?.invoke(-1, "Failed to start WebSocket server: ${e.message}")
        }
    }

    /**
     * Returns 0 on a successful send and 1 when no client has sent a message yet or the send
     * throws, the same 1-means-failure value that sendWifiData checks.
     */
    fun sendWebSocketMessage(data: ByteArray): Int {
        webSocketClient?.let {
            try {
                it.send(data)
                return 0
            } catch (e: Exception) {
                webSocketErrorCallback?.invoke(e)
                return 1
            }
        }
        return 1
    }

    fun stopWebSocketServer(callback: (Int, String) -> Unit) {
        // Stops the server and drops every stored WebSocket callback, so a later start must pass
        // them again.
        webSocketServer?.stop()
        webSocketServer = null
        webSocketStatusCallback = null
        webSocketNewClientCallback = null
        webSocketMessageCallback = null
        webSocketCloseCallback = null
        webSocketErrorCallback = null
        callback(0, "WebSocket server stopped")
    }

}
