/*
 * Hands out a copy of a byte array front to back, in chunks of the requested length.
 */
package com.zalneto.qhsdr.device.util

class BytesStack(val bytes: ByteArray) {

    private val list = bytes.toMutableList()

    fun pop(len: Int): ByteArray {
        // Throws without consuming anything when fewer than len bytes remain.
        if (list.size < len) {
            throw Exception("not enough bytes")
        } else {
            val keep = mutableListOf<Byte>()
            repeat(len) {
                keep.add(list.removeAt(0))
            }
            return keep.toByteArray()
        }
    }
}
