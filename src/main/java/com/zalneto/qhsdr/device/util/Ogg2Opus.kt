/*
 * Splits an incoming byte stream into Ogg pages and passes each page's Opus packets to the
 * callback, keyed by the page's stream serial number. decode appends each chunk to buffer. It
 * first drops bytes ahead of an "OggS" capture pattern, then calls decodeOpus, which parses at
 * most one page from the buffer front and keeps the rest.
 */
package com.zalneto.qhsdr.device.util

/**
 * 音频数据解析++
 */
class Ogg2Opus(private var opusCallback: ((channelOpusPacket: Map<Int, List<ByteArray>>) -> Unit)? = null) {

    /**
     * Holds bytes carried over between decode calls; decodeOpus replaces it with a new list holding
     * the unconsumed tail.
     */
    private var buffer = mutableListOf<Byte>()

    /**
     * Set once the first capture pattern is found and never reset, so later pages are parsed from
     * the buffer front without searching for the pattern again.
     */
    private var isOggPage = false

    /**
     * 读取Ogg Packet
     */
    private fun decodeOpus() {
        // ogg page头27个字节
        if (buffer.size < 27) return

        // 解析 stream id 用来分辨是通道1还是通道2的音频数据
        val streamId = readInt(buffer, 14)

        // 只有一个字节用来描述每一包的大小，最多255个packet，
        val packetCount = buffer[26].toUByte().toInt()

        // packet lace_values
        val laceValuesEndIndex = 27 + packetCount
        if (laceValuesEndIndex > buffer.size) return
        val laceValues = buffer.subList(27, laceValuesEndIndex)

        // 计算packet segment总长度
        val totalSegments = laceValues.sumOf { it.toUByte().toInt() }
        // Segment bytes follow the lace table. For example, lace values [255, 45, 100] give 400
        // data bytes, so the page ends at 27 + 3 + 400 = 430. Returning early leaves the partial
        // page in the buffer until more bytes arrive.
        val segmentEndIndex = laceValuesEndIndex + totalSegments
        if (segmentEndIndex > buffer.size) return

        // 读取Packet数据
        val packetDataList = buffer.subList(laceValuesEndIndex, segmentEndIndex)
        val packetDataBytes = packetDataList.toByteArray()
        val packets = mutableMapOf<Int, MutableList<ByteArray>>()
        var start = 0
        // With laces [255, 45, 100] this collects 255 and then 45 bytes and emits a 300-byte
        // packet, then a 100-byte one.
        var packet = byteArrayOf()
        // A lace value of 255 continues the current packet; a smaller value ends it, and each
        // non-empty packet is emitted as its own ByteArray under streamId.
        for (laceValue in laceValues.map { it.toUByte().toInt() }) {
            val end = start + laceValue
            if (end > packetDataBytes.size) break
            packet += packetDataBytes.copyOfRange(start, end)
            if (laceValue < 255) {
                if (packet.isNotEmpty()) {
                    packets.getOrPut(streamId) { mutableListOf() }.add(packet)
                    logI("streamId: $streamId, packet size: ${packet.size}")
                }
                packet = byteArrayOf()
            }
            start = end
        }

        // Invoked once per parsed page, even when the map is empty because every lace was zero.
        opusCallback?.invoke(packets)

        // 移除已处理的数据
        if (buffer.size > segmentEndIndex) {
            buffer = buffer.subList(segmentEndIndex, buffer.size).toMutableList()
        } else {
            buffer.clear()
        }
    }

    /**
     * 查找Ogg Page头部
     */
    private fun findOggPacket(): Boolean {
        var i = 0
        // i stays 0, so each pass tests the buffer front and discards one byte. The loop ends with
        // the pattern at index 0 or with at most four bytes left.
        while (i < buffer.size - 4) {
            if (isOggPage(i)) return true
            buffer.removeAt(0)
        }
        return false
    }

    /**
     * 是否是Ogg Page
     */
    private fun isOggPage(index: Int): Boolean {
        return index + 4 <= buffer.size && buffer[index] == 0x4F.toByte() && buffer[index + 1] == 0x67.toByte() &&
                buffer[index + 2] == 0x67.toByte() && buffer[index + 3] == 0x53.toByte()
    }

    /**
     * 读取Int
     */
    private fun readInt(data: List<Byte>, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
                ((data[offset + 1].toInt() and 0xFF) shl 8) or
                ((data[offset + 2].toInt() and 0xFF) shl 16) or
                ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    fun decode(byteArray: ByteArray) {
        buffer.addAll(byteArray.toList())

        if (!isOggPage) {
            if (findOggPacket()) {
                isOggPage = true
                decodeOpus()
            }
        } else {
            // Only one page is parsed per call, so a chunk holding two whole pages leaves the
            // second one for the next decode.
            decodeOpus()
        }
    }

    fun destroy() {
        this.opusCallback = null
    }
}
