/*
 * Reads the whole source into memory. Each page is assembled in a byte buffer, gets its checksum
 * patched in, and is written in order with sequence numbers 0, 1, 2 and so on. The granule
 * position grows from each packet's TOC byte, so it follows the audio length rather than the byte
 * count.
 */
package com.zalneto.qhsdr.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Wraps a file of raw Opus packets (fixed 160-byte packets, 16 kHz mono, as Opus2WAV reads them)
 * in an Ogg-Opus container: an OpusHead page, an OpusTags page, then the packets with their
 * granule positions counted at 48 kHz.
 */
object Opus2Ogg {
    private const val PACKET_SIZE = 160
    private const val SAMPLE_RATE = 16000
    /**
     * Fifty packets of at most 160 bytes need 50 lacing entries, well under the 255 a page can
     * hold.
     */
    private const val PACKETS_PER_PAGE = 50
    private const val SERIAL = 0x51565358

    fun convertOpus2Ogg(srcPath: String, dstPath: String) {
        val data = File(srcPath).readBytes()
        FileOutputStream(dstPath).use { out ->
            var sequence = 0
            val head = ByteArrayOutputStream().apply {
                write("OpusHead".toByteArray())
                // The fields after the magic are version 1, one channel, pre-skip 0 in two bytes,
                // the input rate in four bytes, output gain 0 in two bytes and mapping family 0.
                // That makes 19 bytes in all.
                write(1)
                write(1)
                writeLe(0, 2)
                writeLe(SAMPLE_RATE.toLong(), 4)
                writeLe(0, 2)
                write(0)
            }.toByteArray()
            // Flag 0x02 marks the stream's first page. Header pages carry granule 0.
            writePage(out, listOf(head), 0, sequence++, 0x02)
            val vendor = "SmartVox".toByteArray()
            val tags = ByteArrayOutputStream().apply {
                write("OpusTags".toByteArray())
                writeLe(vendor.size.toLong(), 4)
                write(vendor)
                // No user comments follow the vendor string.
                writeLe(0, 4)
            }.toByteArray()
            writePage(out, listOf(tags), 0, sequence++, 0)
            // Cuts consecutive PACKET_SIZE slices. The last may be shorter: for example, 400 bytes
            // give 160, 160 and 80.
            val packets = (data.indices step PACKET_SIZE).map { data.copyOfRange(it, minOf(it + PACKET_SIZE, data.size)) }
            var granule = 0L
            val pages = packets.chunked(PACKETS_PER_PAGE)
            // An input with no packets still ends the stream with an empty page flagged 0x04.
            if (pages.isEmpty()) {
                writePage(out, emptyList(), 0, sequence, 0x04)
            }
            pages.forEachIndexed { index, page ->
                page.forEach { granule += samples48k(it) }
                // Flag 0x04 on the final page marks the end of the stream.
                writePage(out, page, granule, sequence++, if (index == pages.lastIndex) 0x04 else 0)
            }
        }
    }

    // Samples at 48 kHz in one packet, from its TOC byte (RFC 6716 section 3.1).
    private fun samples48k(packet: ByteArray): Int {
        if (packet.isEmpty()) return 0
        val toc = packet[0].toInt() and 0xFF
        // The top five bits select the configuration. Values 0 to 11 have 10, 20, 40 or 60 ms
        // frames, 12 to 15 have 10 or 20 ms, and 16 to 31 have 2.5, 5, 10 or 20 ms; the table
        // holds these as sample counts at 48 kHz.
        val config = toc shr 3
        val frame = when {
            config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3]
            config < 16 -> intArrayOf(480, 960)[config and 1]
            else -> intArrayOf(120, 240, 480, 960)[config and 3]
        }
        // The low two bits give the frame count: 0 means one frame, 1 and 2 mean two, and 3 means
        // the count is in the second byte's low six bits. For example, TOC 0x08 is config 1 with
        // code 0, giving 960 samples.
        val frames = when (toc and 3) {
            0 -> 1
            3 -> if (packet.size > 1) packet[1].toInt() and 0x3F else 0
            else -> 2
        }
        return frame * frames
    }

    private fun writePage(out: OutputStream, packets: List<ByteArray>, granule: Long, sequence: Int, type: Int) {
        val lacing = ByteArrayOutputStream()
        packets.forEach { packet ->
            repeat(packet.size / 255) { lacing.write(255) }
            lacing.write(packet.size % 255)
        }
        val page = ByteArrayOutputStream().apply {
            write("OggS".toByteArray())
            // Stream structure version 0 comes first, then the header type flags.
            write(0)
            write(type)
            writeLe(granule, 8)
            writeLe(SERIAL.toLong(), 4)
            writeLe(sequence.toLong(), 4)
            // The checksum field stays zero while the CRC is computed over the whole page, then is
            // overwritten below.
            writeLe(0, 4)
            write(lacing.size())
            write(lacing.toByteArray())
            packets.forEach { write(it) }
        }.toByteArray()
        val crc = crc32(page)
        // The checksum starts at byte 22, after 4 magic, 1 version, 1 type, 8 granule, 4 serial
        // and 4 sequence bytes. It is stored low byte first.
        for (i in 0 until 4) {
            page[22 + i] = (crc ushr (8 * i)).toByte()
        }
        out.write(page)
    }

    /**
     * Emits the lowest bytes of value, least significant first. For example, 16000 in four bytes
     * gives 0x80, 0x3E, 0x00, 0x00.
     */
    private fun ByteArrayOutputStream.writeLe(value: Long, bytes: Int) {
        for (i in 0 until bytes) {
            write((value ushr (8 * i)).toInt() and 0xFF)
        }
    }

    // Ogg's CRC-32: polynomial 0x04C11DB7, initial value 0, not reflected.
    private fun crc32(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            // Each byte enters the top eight bits. Eight shifts then XOR in the polynomial
            // whenever the top bit is set.
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) {
                crc = if (crc and 0x80000000.toInt() != 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
        }
        return crc
    }
}
