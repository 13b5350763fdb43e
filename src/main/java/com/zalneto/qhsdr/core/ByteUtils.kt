/*
 * Reads and writes little-endian binary fields: fixed-width integers, length-prefixed or
 * zero-padded strings, hex text, four-byte versions and a device info record. The readers consume
 * an InputStream in call order, so each field starts where the previous read stopped, and
 * readExtendInfo chains them to walk a whole record. The writers mirror the readers by emitting
 * the least-significant byte first. crcCalc updates a running checksum one byte per call.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.DeviceExtendInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ByteUtils {


    /**
     * Indexed by a nibble value from 0 to 15 to get its uppercase hex digit.
     */
    private val HEX_ARRAY = "0123456789ABCDEF".toCharArray()

    fun bytesToHexStr(bs: ByteArray?): String {
        if (bs==null) return ""
        val hexChars = CharArray(bs.size * 2)
        for (j in bs.indices) {
            // Masking removes sign extension, so byte -1 becomes 255 and gives "FF" from its high
            // and low nibbles.
            val v = bs[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    /**
     * Encodes each code point into 1 to 4 bytes chosen by its range; U+20AC (8364) falls in
     * 2048..65535 and becomes 226, 130, 172.
     */
    fun getUTF8Bytes(str: String): ByteArray {
        val bos = ByteArrayOutputStream()
        var i = 0
        while (i < str.length) {
            var codePoint = str.codePointAt(i)
            // Steps past both chars of a surrogate pair, so the low half is not encoded a second
            // time.
            i += Character.charCount(codePoint)
            var needsTwoCodeUnits: Boolean
            if (65536 <= codePoint && codePoint < 1114112) {
                needsTwoCodeUnits = true
            } else {
                needsTwoCodeUnits = false
            }
            if (needsTwoCodeUnits) {
                bos.write(240 or (codePoint shr 18))
                bos.write(128 or ((codePoint shr 12) and 63))
                bos.write(128 or ((codePoint shr 6) and 63))
                bos.write(128 or (codePoint and 63))
            } else if (2048 <= codePoint && codePoint < 65536) {
                bos.write(224 or (codePoint shr 12))
                bos.write(128 or ((codePoint shr 6) and 63))
                bos.write(128 or (codePoint and 63))
            } else if (128 <= codePoint && codePoint < 2048) {
                bos.write(192 or (codePoint shr 6))
                bos.write(128 or (codePoint and 63))
            } else {
                bos.write(codePoint)
            }
        }
        return bos.toByteArray()
    }


    /**
     * Turns each pair of hex digits into one byte, high digit first, so "1A" gives 1*16+10 = 26;
     * letters may be upper or lower case.
     */
    fun hexStrToBytes(hexRepresentation: String): ByteArray {
        val len = hexRepresentation.length
        if (len % 2 == 1) throw IllegalArgumentException("hexStrToBytes需要偶数长度的字符串参数")
        val bytes = ByteArray(len / 2)
        var c = 0
        while (c < len) {
            bytes[c / 2] = ((Character.digit(
                hexRepresentation[c],
                16
            ) shl 4) + Character.digit(hexRepresentation[c + 1], 16)).toByte()
            c += 2
        }
        return bytes
    }

    private val MIN_BYTE_SIZE = 2

    @Throws(IOException::class)
    fun read3Int(input: InputStream): Int {
        // Three bytes assembled little-endian into 0..16777215, so bytes 01 00 02 give 0x020001.
        val a = readBytes(input, 3)
        return (a[2].toInt() and 0xFF shl 16) or
                (a[1].toInt() and 0xFF shl 8) or
                (a[0].toInt() and 0xFF)
    }

    @Throws(IOException::class)
    fun readByte(input: InputStream): Int {
        return input.read() and 0xFF
    }

    @Throws(IOException::class)
    fun readBytes(input:  InputStream, n: Int): ByteArray {
        val buf = ByteArray(n)
        input.read(buf)
        return buf
    }

    @Throws(IOException::class)
    fun readChar(input: InputStream): Char {
        val a = readByte(input)
        return a.toChar()
    }

    @Throws(IOException::class)
    fun readExtendInfo(bytes: ByteArray): DeviceExtendInfo {
        val input: InputStream = ByteArrayInputStream(bytes)
        val info = DeviceExtendInfo()
        val word = readShort(input)
        if (word == 601) {
            info.manufactCode = 89
            // A char followed by the decimal text of the next byte, so 'A' then 3 gives "A3".
            info.projectCode = StringBuilder().append(readChar(input))
                .append(readByte(input))
                .toString()
            readByte(input)
            info.version = readBytes(input, 4)
            // In this layout the serial is length-prefixed by one byte, unlike the fixed eight
            // bytes in the other layout.
            info.sn = readStr(input, readByte(input))
            info.isBind = readByte(input)
            info.tranVersion = readShort(input)
        } else {
            info.manufactCode = word
            // Each readByte whose result is discarded skips one separator byte, so the next field
            // starts at its offset.
            readByte(input)
            // Two bytes rendered as lowercase hex, so 0x0A 0xFF gives "0aff".
            info.projectCode = ByteArray(2) { readByte(input).toByte() }.joinToString("") { "%02x".format(it) }
            readByte(input)
            info.version = readBytes(input, 4)
            readByte(input)
            info.sn = readBytes(input, 8).joinToString("") { "%02x".format(it) }
            readByte(input)
            info.isBind = readByte(input)
            readByte(input)
            info.tranVersion = readShort(input)
        }
        return info
    }

    @Throws(IOException::class)
    fun readInt(input: InputStream): Int {
        // Little-endian, so bytes 78 56 34 12 give 0x12345678; a set high bit in the last byte
        // gives a negative Int.
        val bs = readBytes(input, 4)
        return bs[3].toInt() and 0xFF shl 24 or
                (bs[2].toInt() and 0xFF shl 16) or
                (bs[1].toInt() and 0xFF shl 8) or
                (bs[0].toInt() and 0xFF)
    }

    @Throws(IOException::class)
    fun readShort(input: InputStream): Int {
        // Unsigned 16-bit value from 0 to 65535, so bytes 34 12 give 0x1234.
        val bs = readBytes(input, 2)
        return (bs[1].toInt() and 0xFF shl 8) or (bs[0].toInt() and 0xFF)
    }

    @Throws(IOException::class)
    fun readStr(input: InputStream, n: Int): String {
        // Reads a fixed n-byte field, drops every zero byte so padding disappears, and maps each
        // remaining byte to one char.
        val bs = readBytes(input, n)
        return bs.filter {
            it.toInt() != 0
        }.map { it.toInt().toChar() }.joinToString("")
    }



    @Throws(IOException::class)
    fun readUInt(input: InputStream): UInt {
        // Same byte order as readInt, but as a UInt, so all bits set stays 4294967295 rather than
        // -1.
        val bs = readBytes(input, 4)
        return ((bs[3].toInt() and 0xFF).toUInt() shl 24) or
                ((bs[2].toInt() and 0xFF).toUInt() shl 16) or
                ((bs[1].toInt() and 0xFF).toUInt() shl 8) or
                (bs[0].toInt() and 0xFF).toUInt()
    }




    @Throws(IOException::class)
    fun readUTFStr(input: InputStream): String {
        // The single length byte before the text limits it to at most 255 bytes.
        val n = readByte(input)
        return readStr(input, n)
    }


    fun versionStrToBytes(version: String): ByteArray {
        // Packs "V1.2.3" as the first char's code followed by the three numbers in reverse, giving
        // ['V', 3, 2, 1].
        val result = ByteArray(4)
        try {
            result[0] = version[0].code.toByte()
            val numStr = version.substring(1)
            val splits = numStr.split('.')
            // With fewer than three numbers, bytes 1 to 3 stay zero.
            if (splits.size >= 3) {
                result[1] = splits[2].toByte()
                result[2] = splits[1].toByte()
                result[3] = splits[0].toByte()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    fun versionToInt(byteArr: ByteArray): Int {
        // Undoes the reversal, so ['V', 3, 2, 1] becomes 0x56010203: letter first, then the first,
        // second and third number, which makes later versions compare larger.
        return (byteArr[0].toInt() and 0xFF shl 24) or
                ((byteArr[3].toInt() and 0xFF) shl 16) or
                ((byteArr[2].toInt() and 0xFF) shl 8) or
                (byteArr[1].toInt() and 0xFF)
    }

    fun writeArr(output: OutputStream, arr: ByteArray) {
        output.write(arr)
    }


    fun writeByte(output: OutputStream, b: Int) {
        output.write(b and 0xFF)
    }

    fun writeFixArr(output: OutputStream, arr: ByteArray, n: Int) {
        //补零引用，arr不会被改变
        val alen = arr.size
        // Writes exactly n bytes: a longer arr is cut to its first n and a shorter one is
        // zero-padded, so 3 bytes with n = 5 gain two zeros.
        val min = alen.coerceAtMost(n)
        if (min > 0) {
            output.write(arr, 0, min)
        }
        var i = min
        while (i < n) {
            output.write(0)
            i++
        }
    }

    fun writeInt(output: OutputStream, v: Int) {
        // Inverse of readInt: 0x12345678 is written as 78 56 34 12.
        output.write(v and 0xFF)
        output.write(v shr 8 and 0xFF)
        output.write(v shr 16 and 0xFF)
        output.write(v shr 24 and 0xFF)
    }

    fun writeShort(output: OutputStream, v: Int) {
        // Only the low 16 bits are kept, written low byte first.
        output.write(v and 0xFF)
        output.write(v shr 8 and 0xFF)
    }

    /**
     * 简单计算数据的CRC16校验值
     */
    fun crcCalc(init: Int, b: Int): Int {
        // Byte-wise CRC-CCITT (polynomial 0x1021) step: swap the two bytes of init, XOR in b, then
        // mix with shifts by 4, 12 and 5. Feed each result back as init for the next byte.
        var crc = init
        crc = (crc shl 8 and 0xffff or (crc ushr 8 and 0xff)) xor (b and 0xff)
        crc = crc xor (crc and 0xff ushr 4)
        crc = crc xor (crc shl 12 and 0xffff)
        crc = crc xor (crc and 0xff shl 5 and 0xffff)
        return crc and 0xffff
    }
}
