/*
 * Builds the byte frames the app sends to the device, one method per command, each returning a
 * fresh array from its own ByteArrayOutputStream. buildDataFrame and otaDataCmd lead with 0x03, a
 * session id and a length, and carry no command type. Every other method writes a leading 1, then
 * the CommandType value through ByteUtils.writeShort, then that command's fields in a fixed order.
 * No state is kept between calls beyond the constant protocolVersion, so frames can be built in
 * any order, and only timeCmd reads outside input: the clock and the default time zone.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.util.logD
import java.io.ByteArrayOutputStream
import java.util.TimeZone
import kotlin.math.roundToInt

class WriteBlueData {
    /**
     * Sent as the version byte in both handshake frames, so changing it changes what every
     * handshake announces.
     */
    private val protocolVersion: Byte = 0x02

    /**
     * This is the shortest frame shape, with only the leading byte and command type.
     * recordingEndCmd, factoryResetCmd, batteryCmd, systemSpaceCmd, wifiOpenCmd,
     * readInformationCmd, statusCmd and stopTransformFileCmd share it.
     */
    fun fileClearCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.FILE_CLEAR.value)
        return bos.toByteArray()
    }

    fun fileDeleteCmd(sessionId: String): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.SEND_FILE_DELETE_OR_RECEIVE_STOP_REC.value)
        // The session id arrives as a String, and toInt throws NumberFormatException for text such
        // as "abc" or a value outside Int range such as "3000000000".
        ByteUtils.writeInt(bos, sessionId.toInt())
        return bos.toByteArray()
    }

    fun enableUsbCmd(enable: Boolean): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.ENABLE_USB.value)

        val value = if (enable) 1 else 0
        ByteUtils.writeByte(bos, value)

        return bos.toByteArray()
    }

    fun recordingEndCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.RECORDING_END.value)
        return bos.toByteArray()
    }

    fun factoryResetCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.FACTORY_RESET.value)
        return bos.toByteArray()
    }

    fun handshakeCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.HANDSHAKE.value)
        // After the version, this frame writes 0x01 and then 0 with nothing following, while
        // buildHandshakeWithToken writes 1, 1 and then appends token, product code and note
        // fields.
        ByteUtils.writeByte(bos, protocolVersion.toInt())
        ByteUtils.writeByte(bos, 0x01)
        ByteUtils.writeByte(bos, 0)
        return bos.toByteArray()
    }

    fun generalSettingsCmd(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 0x01)
        ByteUtils.writeShort(bos, CommandType.GENERAL_SETTINGS.value)
        // data is appended as-is with no length prefix, so the caller's array must already hold
        // the settings layout the device expects.
        ByteUtils.writeArr(bos, data)
        return bos.toByteArray()
    }
    fun batteryCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.BATTERY.value)
        return bos.toByteArray()
    }

    fun sessionListCmd(count: Int, start: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.SESSION_LIST.value)
        // start goes out before count, the reverse of the parameter order, so sessionListCmd(10,
        // 0) writes 0 and then 10.
        ByteUtils.writeInt(bos, start)
        ByteUtils.writeInt(bos, count)
        ByteUtils.writeByte(bos, 0)
        return bos.toByteArray()
    }

    fun systemSpaceCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.SYSTEM_SPACE.value)
        return bos.toByteArray()
    }

    fun trackingDataCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.TRACKING_DATA.value)
        // A zero int always follows the command type, because the method has no argument to vary
        // it.
        ByteUtils.writeInt(bos, 0)
        return bos.toByteArray()
    }

    fun wifiOpenCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.WIFI_OPEN.value)
        return bos.toByteArray()
    }
    fun readInformationCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.READ_INFORMATION.value)
        return bos.toByteArray()
    }

    fun statusCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.STATUS.value)
        return bos.toByteArray()
    }

    fun recordingPauseCmd(sessionId: Int): ByteArray{
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.RECORDING_PAUSE.value)
        ByteUtils.writeInt(bos, sessionId)
        return bos.toByteArray()
    }

    fun recordingResumeCmd(mode: Int, sessionId: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.RECORDING_RESUME.value)
        // The session id comes before the mode here, whereas recordingStartCmd writes its mode
        // bytes first.
        ByteUtils.writeInt(bos, sessionId)
        // and 0xFF keeps only the low 8 bits, so 0x105 is sent as 0x05 and -1 as 0xFF.
        ByteUtils.writeByte(bos, mode and 0xFF)
        return bos.toByteArray()
    }

    fun recordingStartCmd(mode: Int, startMode: Int, param: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.RECORDING_START_FROM_APP.value)
        ByteUtils.writeByte(bos, mode and 0xFF)
        ByteUtils.writeByte(bos, startMode and 0xFF)
        ByteUtils.writeInt(bos, param)
        return bos.toByteArray()
    }

    fun buildHandshakeWithToken(token: String, productCode: String): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.HANDSHAKE.value)
        ByteUtils.writeByte(bos, protocolVersion.toInt())
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeByte(bos, 1)

        // The token is UTF-8 encoded and placed through writeFixArr with a width of 16, rather
        // than with a length prefix.
        ByteUtils.writeFixArr(bos, ByteUtils.getUTF8Bytes(token), 16)

        // A non-empty product code is UTF-8 encoded and passed to writeFixArr with width 2, and an
        // empty one takes the else branch.
        if (productCode.isNotEmpty()) {
            ByteUtils.writeFixArr(bos, ByteUtils.getUTF8Bytes(productCode), 2)
        } else {
            // 无产品码：写入0，再补8个0字节
            ByteUtils.writeByte(bos, 0)
            val zeros = ByteArray(8) { 0 }
            ByteUtils.writeArr(bos, zeros)
        }

        // The note is a fixed literal whose UTF-8 size is 4, so the length byte written next is 4,
        // followed by those four bytes.
        val note = "note".toByteArray(Charsets.UTF_8)
        ByteUtils.writeByte(bos, note.size)
        ByteUtils.writeArr(bos, note)

        return bos.toByteArray()
    }

    /**
     * The session id is followed by the payload length through writeByte, then by the payload
     * bytes themselves.
     */
    fun buildDataFrame(sessionId: Int, payload: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 0x03)
        ByteUtils.writeInt(bos, sessionId)
        ByteUtils.writeByte(bos, payload.size)
        ByteUtils.writeArr(bos, payload)
        return bos.toByteArray()
    }

    fun otaCompleteCmd(firmwareVer: Int, status: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.OTA_COMPLETE.value)
        ByteUtils.writeInt(bos, firmwareVer)
        ByteUtils.writeByte(bos, status and 0xFF)
        return bos.toByteArray()
    }

    fun otaDataCmd(sessionId: Int, chunkData: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // This uses the same 0x03 layout as buildDataFrame, except that the chunk length goes
        // through writeShort instead of writeByte.
        ByteUtils.writeByte(bos, 0x03)
        ByteUtils.writeInt(bos, sessionId)
        ByteUtils.writeShort(bos, chunkData.size)
        ByteUtils.writeArr(bos, chunkData)
        return bos.toByteArray()
    }

    fun otaRequestCmd(
        sessionId: Int,
        currentVersion: ByteArray,
        targetVersion: ByteArray,
        maxPacketSize: Int,
        totalPackets: Int
    ): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.OTA_NOTIFICATION.value) // cmd_type
        ByteUtils.writeInt(bos, sessionId)
        // Both version arrays are written raw with no length prefix, so their sizes decide how
        // many bytes come before totalPackets. totalPackets then precedes maxPacketSize, the
        // reverse of the parameter order.
        ByteUtils.writeArr(bos, currentVersion)
        ByteUtils.writeArr(bos, targetVersion)
        ByteUtils.writeInt(bos, totalPackets)
        ByteUtils.writeShort(bos, maxPacketSize)
        return bos.toByteArray()
    }



    fun stopTransformFileCmd(): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.SEND_STOP_TRANSFORM_FILE.value)//命令类型
        return bos.toByteArray()
    }


    fun startTransformFileCmd(sessionId: Int, totalLength: Int, crc16: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.FILE_HEADER.value)//命令类型
        ByteUtils.writeInt(bos, sessionId)
        ByteUtils.writeInt(bos, totalLength)
        // crc16 is written through writeInt as a full int field, and a zero byte closes the
        // header.
        ByteUtils.writeInt(bos, crc16)
        ByteUtils.writeByte(bos, 0)
        return bos.toByteArray()
    }


    fun timeCmd(isSendCurrentTimeZone: Boolean): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.TIME.value)

        // One timestamp feeds both the seconds value and getOffset, so the offset, including any
        // daylight saving, belongs to the same instant.
        val currentTimeStamp = System.currentTimeMillis()
        val seconds = (currentTimeStamp / 1000).toInt() // 当前UTC时间戳（秒）

        val localTimeZone = TimeZone.getDefault()
        // 获取当前时区的总偏移量（含夏令时，单位：毫秒）
        val totalOffsetMillis = localTimeZone.getOffset(currentTimeStamp)
        // 换算为小时偏移（四舍五入）
        val offsetHours = (totalOffsetMillis.toDouble() / (1000 * 60 * 60)).roundToInt()

        // 打印日志
        logD("syncTime:" +
                "是否杰理=$isSendCurrentTimeZone " +
                "UTC时间戳=$seconds 秒, " +
                "时区ID=${localTimeZone.id}, " +
                "原始毫秒偏移=$totalOffsetMillis, " +
                "转换后小时偏移=$offsetHours（设备接收值）")

        if (isSendCurrentTimeZone) {
            // 写入本地时间（UTC秒加上时区偏移秒），小时偏移写0
            val bleSeconds = seconds + (totalOffsetMillis / 1000)
            // Worked example: at UTC+8 with seconds = 1000, bleSeconds = 1000 + 28800 = 29800, and
            // the offset byte is 0.
            ByteUtils.writeInt(bos, bleSeconds)
            ByteUtils.writeByte(bos, 0)
        } else {
            // 写入UTC时间戳和小时偏移
            ByteUtils.writeInt(bos, seconds)
            ByteUtils.writeByte(bos, offsetHours)
        }
        return bos.toByteArray()
    }

    fun unbindCmd(payload: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        ByteUtils.writeByte(bos, 1)
        ByteUtils.writeShort(bos, CommandType.UNBIND.value)
        // Only the low 8 bits of payload are sent, so 256 goes out as 0.
        ByteUtils.writeByte(bos, payload and 0xFF)
        return bos.toByteArray()
    }


}
