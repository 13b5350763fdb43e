/*
 * Turns raw byte arrays received from the device into typed response objects and hands each one to
 * a callback registered under a string key. addData reads the array as a run of frames. A leading
 * type byte sends each frame either to handleCommand, where a short command code picks one private
 * parse method, or to handleVoicePackage. Command results go to the listener keyed by the decimal
 * command code, and voice packages go to the key "voice" plus their package number, so a listener
 * must be registered with addListener before the data arrives. Every parser reads in turn from the
 * one shared ByteArrayInputStream, so how many bytes each parser consumes decides where the next
 * frame is taken to start.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.BatteryResponse
import com.zalneto.qhsdr.model.response.EnableUSBResponse
import com.zalneto.qhsdr.model.response.FileAbortResponse
import com.zalneto.qhsdr.model.response.FileClearResponse
import com.zalneto.qhsdr.model.response.FileDeleteResponse
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.GeneralInfoResponse
import com.zalneto.qhsdr.model.response.GeneralSettingsResponse
import com.zalneto.qhsdr.model.response.HandshakeResponse
import com.zalneto.qhsdr.model.response.HeartbeatResponse
import com.zalneto.qhsdr.model.response.OTACompleteResponse
import com.zalneto.qhsdr.model.response.OTANotificationResponse
import com.zalneto.qhsdr.model.response.OTARequestResponse
import com.zalneto.qhsdr.model.response.PrivacySettingsResponse
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingLightResponse
import com.zalneto.qhsdr.model.response.RecordingMarkResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import com.zalneto.qhsdr.model.response.ResetPasswordResponse
import com.zalneto.qhsdr.model.response.SSNResponse
import com.zalneto.qhsdr.model.response.SceneChangeResponse
import com.zalneto.qhsdr.model.response.SessionListResponse
import com.zalneto.qhsdr.model.response.StatusResponse
import com.zalneto.qhsdr.model.response.SystemSpaceResponse
import com.zalneto.qhsdr.model.response.TimeResponse
import com.zalneto.qhsdr.model.response.TrackingDataInfoResponse
import com.zalneto.qhsdr.model.response.TrackingDataResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import com.zalneto.qhsdr.model.response.WifiOpenResponse
import com.zalneto.qhsdr.model.response.WifiRouterConfigResponse
import com.zalneto.qhsdr.model.response.WifiRouterQueryResponse
import com.zalneto.qhsdr.model.response.ZhiyinVersionResponse

import java.io.ByteArrayInputStream

class ParseBlueData {
    /**
     * Maps a key to its callback, and each key holds at most one callback. Command keys are the
     * decimal text of the code, so command 0x0A is keyed "10", and voice keys look like "voice5".
     */
    private val listeners = LinkedHashMap<String, (data: Any) -> Unit>()
    private var position = 0

    // 解析数据
    fun addData(data: ByteArray) {
        // Any exception raised while parsing is printed, and the rest of the array is dropped.
        // Frames dispatched before the failure have already reached their listeners.
        try {
            val stream = ByteArrayInputStream(data)
            var index = 0
            // Handles at most ten frames per call, counting unknown ones too. Because the stream
            // is local to this call, any bytes after the tenth frame are lost. For example, an
            // array of twelve heartbeat frames dispatches only the first ten.
            while (index < 10 && stream.available() > 0) {
                val type = ByteUtils.readByte(stream)
                when (type) {
                    1 -> { //正常命令
                        handleCommand(stream)
                    }

                    0x02 -> { //语音包
                        handleVoicePackage(stream)
                    }

                    else -> { //其他不认识的数据类型
                        // For an unrecognised type, one more byte is skipped, and the loop then
                        // reads the next byte as a fresh type byte.
                        ByteUtils.readByte(stream)
                        println("不支持的类型: ${String.format("%02x", type)}")
                    }
                }
                index++
            }
        } catch (e: Exception) {
            e.printStackTrace()
            println("处理数据时发生错误: ${e.message}")
        }
    }

    // 处理普通命令
    private fun handleCommand(stream: ByteArrayInputStream) {
        // The command code is read as a short right after the type byte and is compared with the
        // values in CommandType.
        val command = ByteUtils.readShort(stream)

        //同步文件时不打印
        if (!RecordFileManager.isSycning()) {
            logD("command: $command")
        }

        // 检查数据有效性
        if (command == 0x02) {
            // Command 0x02 is parsed only when at least 61 bytes remain. Otherwise this method
            // returns without notifying anyone, and addData carries on reading the untouched bytes
            // as new frames.
            if (stream.available() < 61) return
        }

        // Each branch's parser consumes that command's payload. A code with no branch gives null:
        // nothing is dispatched, its payload stays unread, and the next loop pass treats it as the
        // following frame.
        val resp: Any? = when (command) {
            CommandType.HANDSHAKE.value -> parseHandshake(stream)
            CommandType.SSN.value -> parseSSN(stream)
            CommandType.STATUS.value -> parseStatus(stream)
            CommandType.TIME.value -> parseTime(stream)
            CommandType.SYSTEM_SPACE.value -> parseSystemSpace(stream)
            CommandType.RESET_PASSWORD.value -> parseResetPassword(stream)
            CommandType.GENERAL_SETTINGS.value -> parseGeneralSettings(stream)
            CommandType.BATTERY.value -> parseBattery(stream)
            CommandType.WIFI_OPEN.value -> parseWifiOpen(stream)
            CommandType.SCENE_CHANGE_NOTICE.value -> parseSceneChange(stream)
            CommandType.ENABLE_USB.value -> parseUSBConfig(stream)
            //读取常用信息
            CommandType.READ_INFORMATION.value -> parseReadGeneralInfo(stream)
            CommandType.WIFI_ROUTER_CONFIG.value -> parseWifiRouterConfig(stream)
            CommandType.WIFI_ROUTER_QUERY.value -> parseWifiRouterQuery(stream)
            // 录音相关
            CommandType.RECORDING_START_FROM_APP.value,
            CommandType.RECORDING_START_FROM_DEVICE.value -> parseRecordingStart(stream)

            CommandType.RECORDING_PAUSE.value -> parseRecordingPause(stream)

            CommandType.RECORDING_RESUME.value -> parseRecordingResume(stream)

            CommandType.RECORDING_END.value -> parseRecordingEnd(stream)

            CommandType.SESSION_LIST.value -> parseSessionList(stream)

            CommandType.FILE_HEADER.value -> parseFileHeader(stream)

            CommandType.SEND_STOP_TRANSFORM_FILE.value -> parseFileFooter(stream)

            CommandType.SEND_FILE_DELETE_OR_RECEIVE_STOP_REC.value -> parseFileAbort(stream)

            CommandType.RECEIVE_FILE_DELETE.value -> parseFileDelete(stream)

            CommandType.RECORDING_LIGHT_1.value,
            CommandType.RECORDING_LIGHT_2.value -> parseRecordingLight(stream)

            CommandType.RECORDING_MARK.value -> parseRecordingMark(stream)

            // 设备通知固件升级/重启
            CommandType.OTA_NOTIFICATION.value -> parseOTANotification(stream)

            CommandType.OTA_COMPLETE.value -> parseOTAComplete(stream)

            CommandType.OTA_REQUEST.value -> parseOTARequest(stream)

            CommandType.TRACKING_DATA.value -> parseTrackingData(stream)

            CommandType.PRIVACY_SETTINGS.value -> parsePrivacySettings(stream)


            //清除数据
            CommandType.FILE_CLEAR.value -> parseFileClear(stream)
            // 心跳
            CommandType.HEARTBEAT.value -> parseHeartbeat(stream)
            else -> null
        }


        // Only non-null results reach a listener. The lookup key is command.toString(), so the
        // registration key must use the same decimal form.
        resp?.let {
            listeners[command.toString()]?.invoke(it)
        }
    }

    // 处理语音包
    private fun handleVoicePackage(stream: ByteArrayInputStream) {
        // npd names the package and becomes part of the listener key "voice$npd".
        val npd = ByteUtils.readInt(stream)
        val start = ByteUtils.readInt(stream)
        val pkg = VoicePackageResponse(npd, index = start)

        // A start of -1 marks an empty package. It gets an empty data array and index -1, and
        // start keeps the default set by VoicePackageResponse.
        if (start == -1) {
            pkg.data = byteArrayOf() // 空数据包
            // The length byte only decides whether one extra byte is skipped. It does not limit
            // how much is read afterwards.
            val length = ByteUtils.readByte(stream)
            if (length < stream.available()) {
                ByteUtils.readByte(stream)
            }

            // Everything left in the array is consumed and discarded. This empties the stream, so
            // addData's loop stops after this frame.
            ByteUtils.readBytes(stream, stream.available())
        } else {
            // start is stored as a Long so that it fits VoicePackageResponse's start field.
            pkg.start = start.toLong()
            // 读取音频数据
            val len = ByteUtils.readByte(stream)

            if (len < stream.available()) {
                ByteUtils.readByte(stream)
            }

            // The audio is every remaining byte, not len bytes, so a voice package always ends the
            // array. For example, with 200 bytes left after the length byte and len 120, one byte
            // is skipped and the other 199 become data.
            pkg.data = ByteUtils.readBytes(stream, stream.available())
        }

        // For example, npd 5 is delivered to "voice5", and removeVoiceListener(5) removes that
        // listener.
        listeners["voice$npd"]?.invoke(pkg)
    }

    // 解析协议数据
    private fun parseHandshake(stream: ByteArrayInputStream): HandshakeResponse {
        // Kotlin evaluates named arguments in the order they are written, so this argument order
        // is the order of the fields on the wire. Reordering the arguments would change what gets
        // parsed.
        return HandshakeResponse(
            status = ByteUtils.readByte(stream),
            protVersion = ByteUtils.readShort(stream),
            timezone = ByteUtils.readByte(stream),
            micMode = ByteUtils.readByte(stream),
            micGain = ByteUtils.readByte(stream),
            adcGain = ByteUtils.readByte(stream)
        )
    }

    private fun parseSSN(stream: ByteArrayInputStream): SSNResponse {
        // deviceId is not read from the stream and is always empty here. The serial takes 56
        // bytes, followed by the version flag, three version bytes and the bind byte.
        return SSNResponse(
            deviceId = "",
            ssn = ByteUtils.readStr(stream, 56),
            version_flag = ByteUtils.readChar(stream),
            version = ByteUtils.readBytes(stream, 3),
            isBind = ByteUtils.readByte(stream)
        )
    }

    private fun parseStatus(stream: ByteArrayInputStream): StatusResponse {
        // state is read as an int, and the five flags after it are single bytes, in this order.
        return StatusResponse(
            state = ByteUtils.readInt(stream),
            udisk = ByteUtils.readByte(stream),
            privacy = ByteUtils.readByte(stream),
            keyState = ByteUtils.readByte(stream),
            micMode = ByteUtils.readByte(stream),
            usbmsCtl = ByteUtils.readByte(stream)
        )
    }

    private fun parseTime(stream: ByteArrayInputStream): TimeResponse {
        return TimeResponse(
            timeStamp = ByteUtils.readInt(stream),
            timeZone = ByteUtils.readByte(stream),
            hasStat = ByteUtils.readByte(stream)
        )
    }

    private fun parseSystemSpace(stream: ByteArrayInputStream): SystemSpaceResponse {
        // Three ints (total, free and use rate) followed by one full-flag byte.
        return SystemSpaceResponse(
            totalSpace = ByteUtils.readInt(stream),
            free = ByteUtils.readInt(stream),
            useRate = ByteUtils.readInt(stream),
            isFull = ByteUtils.readByte(stream)
        )
    }

    private fun parseResetPassword(stream: ByteArrayInputStream): ResetPasswordResponse {
        // The password is a 3-byte string.
        return ResetPasswordResponse(
            password = ByteUtils.readStr(stream, 3)
        )
    }

    private fun parseGeneralSettings(stream: ByteArrayInputStream): GeneralSettingsResponse {
        val data = GeneralSettingsResponse(
            recSecret = ByteUtils.readByte(stream),
            recScene = ByteUtils.readByte(stream),
            recMode = ByteUtils.readByte(stream),
            micGain = ByteUtils.readByte(stream),
            adcGain = ByteUtils.readByte(stream)
        )

        // A trailing short is consumed only when at least two bytes remain, and its value is
        // discarded.
        if (stream.available() >= 2) {
            ByteUtils.readShort(stream)
        }

        return data
    }

    private fun parseBattery(stream: ByteArrayInputStream): BatteryResponse {
        return BatteryResponse(
            level = ByteUtils.readByte(stream),
            charging = ByteUtils.readByte(stream)
        )
    }

    private fun parseWifiOpen(stream: ByteArrayInputStream): WifiOpenResponse {
        return WifiOpenResponse(
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseSceneChange(stream: ByteArrayInputStream): SceneChangeResponse {
        return SceneChangeResponse(
            recScene = (ByteUtils.readByte(stream) + 1)
        )
    }

    private fun parseUSBConfig(stream: ByteArrayInputStream): EnableUSBResponse {
        return EnableUSBResponse(
            result = ByteUtils.readByte(stream),
            usbConfig = ByteUtils.readByte(stream),
            usbmsCtl = ByteUtils.readByte(stream)
        )
    }

    private fun parseReadGeneralInfo(stream: ByteArrayInputStream): Any {
        // Six bytes are kept as status, and the next 74 are skipped, so this frame consumes 80
        // bytes. The response's number and string are fixed at 0 and an empty string.
        val status = ByteUtils.readBytes(stream, 6)
        ByteUtils.readBytes(stream, 74)
        return GeneralInfoResponse(0, "", status)
    }


    private fun parseWifiRouterConfig(stream: ByteArrayInputStream): WifiRouterConfigResponse {
        return WifiRouterConfigResponse(
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseWifiRouterQuery(stream: ByteArrayInputStream): WifiRouterQueryResponse {
        // The SSID text occupies 33 bytes, followed by a status byte.
        return WifiRouterQueryResponse(
            ssn = ByteUtils.readStr(stream, 33),
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseRecordingStart(stream: ByteArrayInputStream): RecordingStartResponse {
        // The session id and start are ints, while scene and status are single bytes.
        return RecordingStartResponse(
            sessionId = ByteUtils.readInt(stream),
            scene = ByteUtils.readByte(stream),
            start = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseRecordingPause(stream: ByteArrayInputStream): RecordingPauseResponse {
        return RecordingPauseResponse(
            sessionId = ByteUtils.readInt(stream),
            scene = ByteUtils.readByte(stream),
            start = ByteUtils.readInt(stream),
            result = ByteUtils.readByte(stream)
        )
    }


    private fun parseRecordingResume(stream: ByteArrayInputStream): RecordingResumeResponse {
        // Only the session id is read; no result byte follows.
        return RecordingResumeResponse(
            sessionId = ByteUtils.readInt(stream)
        )
    }

    private fun parseRecordingEnd(stream: ByteArrayInputStream): RecordingEndResponse {
        // The session id comes first, then status and save-flag bytes, then the file size as an
        // int.
        return RecordingEndResponse(
            sessionId = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream),
            isSave = ByteUtils.readByte(stream),
            fileSize = ByteUtils.readInt(stream)
        )
    }


    private fun parseTrackingData(stream: ByteArrayInputStream): TrackingDataResponse {
        // npd 0 marks the first package, which carries only a count. Other packages carry free
        // space, battery level and a batch size, followed by up to two info records.
        val npd = ByteUtils.readInt(stream)
        var packageNum = 0
        var freeSpace = 0
        var batteryLevel = 0
        var batchSize = 0
        val infos = ArrayList<TrackingDataInfoResponse>()
        if (npd == 0) {
            // The count on the wire is one less than the package total, so a byte of 3 gives
            // packageNum 4.
            packageNum = ByteUtils.readByte(stream) + 1
        } else {
            freeSpace = ByteUtils.readByte(stream)
            batteryLevel = ByteUtils.readByte(stream)
            batchSize = ByteUtils.readByte(stream)
            // A batchSize above 0 reads one record and a batchSize above 20 reads a second one.
            // For example, batchSize 15 gives one record and batchSize 40 gives two. No more than
            // two are ever read.
            if (batchSize > 0) {
                infos.add(
                    TrackingDataInfoResponse(
                        version = ByteUtils.readShort(stream),
                        recordDate = ByteUtils.readInt(stream),
                        powerOn = ByteUtils.readShort(stream),
                        manualPowerOff = ByteUtils.readShort(stream),
                        lowPower = ByteUtils.readShort(stream),
                        keyWakeup = ByteUtils.readShort(stream),
                        offlineRec = ByteUtils.readShort(stream),
                        udisk = ByteUtils.readShort(stream),
                        wifiConn = ByteUtils.readShort(stream)
                    )
                )
            }

            if (batchSize > 20) {
                infos.add(
                    TrackingDataInfoResponse(
                        version = ByteUtils.readShort(stream),
                        recordDate = ByteUtils.readInt(stream),
                        powerOn = ByteUtils.readShort(stream),
                        manualPowerOff = ByteUtils.readShort(stream),
                        lowPower = ByteUtils.readShort(stream),
                        keyWakeup = ByteUtils.readShort(stream),
                        offlineRec = ByteUtils.readShort(stream),
                        udisk = ByteUtils.readShort(stream),
                        wifiConn = ByteUtils.readShort(stream)
                    )
                )
            }
        }

        // For npd 0, the free space, battery level and batch size stay 0 and the info list stays
        // empty.
        return TrackingDataResponse(
            npd,
            packageNum,
            freeSpace,
            batteryLevel,
            batchSize,
            infos
        )
    }

    private fun parsePrivacySettings(stream: ByteArrayInputStream): PrivacySettingsResponse {
        // Three bytes: a status followed by two privacy values.
        return PrivacySettingsResponse(
            status = ByteUtils.readByte(stream),
            privacy = ByteUtils.readByte(stream),
            privacy1 = ByteUtils.readByte(stream)
        )
    }

    private fun parseSessionList(stream: ByteArrayInputStream): SessionListResponse {
        // The header holds the package number as an int, then two shorts.
        val npd = ByteUtils.readInt(stream)
        val remain = ByteUtils.readShort(stream)
        val num = ByteUtils.readShort(stream)
        val sessions = ArrayList<FileInfo>()

        // The number of records is remain minus num, capped at 7. For example, remain 20 and num
        // 10 give 7 records, while remain 12 and num 10 give 2. A difference of zero or less reads
        // no records.
        var count = remain - num
        if (count > 7) {
            count = 7
        }
        for (index in 0 until count) {
            val session = FileInfo(
                sessionId = ByteUtils.readInt(stream),
                fileSize = ByteUtils.readUInt(stream).toLong(),
                attr = ByteUtils.readShort(stream)
            )
            sessions.add(session)
        }

        return SessionListResponse(npd, remain, num, sessions)
    }


    /**
     * Here the status is one byte, while the footer and delete replies read a short. The widths
     * differ per command. size counts the bytes the reply carried (session and status), as the
     * statuses the SDK makes itself count theirs.
     */
    private fun parseFileHeader(stream: ByteArrayInputStream): FileStatusResponse {
        return FileStatusResponse(
            sessionId = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream),
            size = 5
        )
    }

    private fun parseFileFooter(stream: ByteArrayInputStream): FileFooterResponse {
        // Here the code is a short, which is wider than the one-byte status of the header reply.
        return FileFooterResponse(
            sessionId = ByteUtils.readInt(stream),
            code = ByteUtils.readShort(stream)
        )
    }

    private fun parseFileAbort(stream: ByteArrayInputStream): FileAbortResponse {
        // The session id is followed by a one-byte status.
        return FileAbortResponse(
            sessionId = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseFileDelete(stream: ByteArrayInputStream): FileDeleteResponse {
        // The session id is followed by a short stored as crc.
        return FileDeleteResponse(
            sessionId = ByteUtils.readInt(stream),
            crc = ByteUtils.readShort(stream)
        )
    }

    private fun parseFileClear(stream: ByteArrayInputStream): FileClearResponse {
        // No bytes are read and the status is always 0. Any payload bytes are therefore read by
        // addData as the next frame's type.
        return FileClearResponse(
            status = 0
        )
    }

    private fun parseRecordingLight(stream: ByteArrayInputStream): RecordingLightResponse {
        // One byte gives the light state. Both light commands share this parser.
        return RecordingLightResponse(onoff = ByteUtils.readByte(stream))
    }

    private fun parseRecordingMark(stream: ByteArrayInputStream): RecordingMarkResponse {
        // The values are read in wire order and passed positionally, so sessionId receives the
        // first int, status the next byte, and so on down to len.
        var timestamp = ByteUtils.readInt(stream)
        var timezoneOffset = ByteUtils.readByte(stream)
        var npd = ByteUtils.readByte(stream)
        var totalPackages = ByteUtils.readByte(stream)
        var mark = ByteUtils.readByte(stream)
        val markNumber = ByteUtils.readByte(stream)
        // Each mark takes four raw bytes, so markNumber 3 reads 12 bytes. These are passed on
        // undecoded.
        val timestamps = ByteUtils.readBytes(stream, markNumber * 4)
        return RecordingMarkResponse(
            sessionId = timestamp,
            status = timezoneOffset,
            total = npd,
            index = totalPackages,
            len = mark,
            data = timestamps
        )
    }

    /**
     * 设备通知固件升级/重启
     */
    private fun parseOTANotification(stream: ByteArrayInputStream): OTANotificationResponse {
        // The uid is an int, followed by a status byte, a version flag read with readChar and
        // three version bytes.
        return OTANotificationResponse(
            uid = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream),
            ver_flag = ByteUtils.readChar(stream),
            version = ByteUtils.readBytes(stream, 3)
        )
    }

    private fun parseOTAComplete(stream: ByteArrayInputStream): OTACompleteResponse {
        // The uid is an int, followed by a one-byte status.
        return OTACompleteResponse(
            uid = ByteUtils.readInt(stream),
            status = ByteUtils.readByte(stream)
        )
    }

    private fun parseOTARequest(stream: ByteArrayInputStream): OTARequestResponse {
        // Three ints: the uid, then the start and end of the range.
        return OTARequestResponse(
            uid = ByteUtils.readInt(stream),
            start = ByteUtils.readInt(stream),
            end = ByteUtils.readInt(stream)
        )
    }

    private fun parseVersion(stream: ByteArrayInputStream): ZhiyinVersionResponse {
        // Reads three raw version bytes.
        return ZhiyinVersionResponse(
            version = ByteUtils.readBytes(stream, 3)
        )
    }

    /**
     * 心跳
     */
    private fun parseHeartbeat(stream: ByteArrayInputStream): HeartbeatResponse {
        // Three single bytes: level, charging, then status.
        return HeartbeatResponse(
            level = ByteUtils.readByte(stream),
            charging = ByteUtils.readByte(stream),
            status = ByteUtils.readByte(stream)
        )
    }

    /**
     * A second call with the same key replaces the earlier listener. Use the decimal command code,
     * or "voice" followed by the package number.
     */
    fun addListener(command: String, listener: (data: Any) -> Unit) {
        listeners[command] = listener
    }

    /**
     * Builds the key "voice$timestamp", so the number must equal the npd of the voice packages.
     */
    fun removeVoiceListener(timestamp: Int) {
        listeners.remove("voice$timestamp")
    }

    /**
     * Removes any key as given, including command keys.
     */
    fun removeVoiceListener(key: String) {
        listeners.remove(key)
    }

    /**
     * Clears position only. Registered listeners remain in place.
     */
    fun reset() {
        position = 0
    }
}
