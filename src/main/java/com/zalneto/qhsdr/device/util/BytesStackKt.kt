/*
 * Extension helpers that turn byte arrays into an integer, an uppercase hex string or a
 * colon-separated MAC-style string.
 */
@file:JvmName("BytesStackKt")

package com.zalneto.qhsdr.device.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal fun ByteArray.toInt(isLittleEndian: Boolean = true): Int {
    // Inputs of up to four bytes are copied into the low positions of a zeroed buffer, so
    // little-endian [0x01, 0x02] reads as 0x0201 = 513.
    val fourBytes = ByteArray(4)
    for (i in 0 until 4) {
        fourBytes[i] = 0
    }
    System.arraycopy(this, 0, fourBytes, 0, this.size)
    val byteBuffer = ByteBuffer.wrap(fourBytes)
    byteBuffer.order(if (isLittleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
    return byteBuffer.int
}

internal fun ByteArray.toHexString() = joinToString("") {
    String.format("%02X", it)
}

internal fun ByteArray.toMacString() = joinToString(":") {
    String.format("%02X", it)
}

internal fun ByteArray.toString() = String(this)
