/*
 * Parses and builds a little-endian frame: a 3-byte total length, a version byte, a 2-byte
 * command, a 2-byte JSON length, the JSON text, then a binary payload. init fills the fields from
 * received bytes, and toWriteData serializes them back into the same layout.
 */
package com.zalneto.qhsdr.model.response

import java.io.ByteArrayOutputStream

data class WifiDataVo(
    var version: Int = 1,
    var cmder: Int = 0,         // short 指令
    var jsonStr: String? = null,
    var binData: ByteArray? = null
) {

    /**
     * 0-2 数据包大小
     * 3 版本号
     * 4-5 指令
     * 6-7 json参数的大小
     * 8 起为json参数，之后为二进制数据
     */
    fun init(data: ByteArray) {
        // Input shorter than the 8-byte header is ignored and leaves every field unchanged.
        if (data.size < 8) return
        // 24-bit little-endian length. For example, bytes 0x10, 0x00, 0x00 give 16.
        val len = ((data[2].toInt() and 0xFF) shl 16) + ((data[1].toInt() and 0xFF) shl 8) + (data[0].toInt() and 0xFF)
        version = data[3].toInt()
        cmder = ((data[5].toInt() and 0xFF) shl 8) + (data[4].toInt() and 0xFF)
        val strsize = ((data[7].toInt() and 0xFF) shl 8) + (data[6].toInt() and 0xFF)
        // A JSON length larger than the bytes left aborts here, but version and cmder have already
        // been overwritten.
        if (strsize > data.size - 8) return

        if (strsize > 0) {
            val byteArray = ByteArray(strsize)
            System.arraycopy(data, 8, byteArray, 0, strsize)
            // Kotlin's String(ByteArray) decodes as UTF-8.
            jsonStr = String(byteArray)
        }
        // 剩余的长度
        val binSize = minOf(len, data.size) - 8 - strsize
        // Payload size is the smaller of the declared length and the real size, minus the header
        // and JSON. For example, len 20, size 25 and strsize 4 give 8, so bytes past the declared
        // length are dropped.
        if (binSize > 0) {
            binData = ByteArray(binSize)
            System.arraycopy(data, 8 + strsize, binData, 0, binSize)
        }
    }

    /**
     * The body is built first so that the 3-byte total length can be prefixed afterwards.
     */
    fun toWriteData(): ByteArray {
        val outputStream = ByteArrayOutputStream()
        // Always writes 1 as the version byte, whatever the version field holds.
        outputStream.write(1)
        outputStream.write(cmder and 0xFF)
        outputStream.write((cmder shr 8) and 0xFF)

        // Null or blank JSON gives a zero length field and no text. Otherwise the text is UTF-8
        // encoded and its size is kept to 16 bits.
        if (!jsonStr.isNullOrBlank()) {
            val strBytes = jsonStr!!.toByteArray()
            outputStream.write(strBytes.size and 0xFF)
            outputStream.write((strBytes.size shr 8) and 0xFF)
            outputStream.write(strBytes)
        } else {
            outputStream.write(0)
            outputStream.write(0)
        }

        if (binData != null && binData!!.isNotEmpty()) {
            outputStream.write(binData)
        }
        val bodyData = outputStream.toByteArray()
        // 构建总长度
        val allLen = bodyData.size + 3
        // The total counts the 3 length bytes. With no JSON and no payload the body is 5 bytes, so
        // allLen is 8, the minimum init accepts.
        val contentData = ByteArray(allLen)
        contentData[0] = (allLen and 0xFF).toByte()
        contentData[1] = ((allLen shr 8) and 0xFF).toByte()
        contentData[2] = ((allLen shr 16) and 0xFF).toByte()
        System.arraycopy(bodyData, 0, contentData, 3, bodyData.size)
        return contentData
    }

    /**
     * binData is compared by content, and null matches only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WifiDataVo

        if (version != other.version) return false
        if (cmder != other.cmder) return false
        if (jsonStr != other.jsonStr) return false
        if (binData != null) {
            if (other.binData == null) return false
            if (!binData.contentEquals(other.binData)) return false
        } else if (other.binData != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version
        result = 31 * result + cmder
        result = 31 * result + (jsonStr?.hashCode() ?: 0)
        result = 31 * result + (binData?.contentHashCode() ?: 0)
        return result
    }

}
