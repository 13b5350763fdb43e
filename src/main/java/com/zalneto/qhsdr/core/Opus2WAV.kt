/*
 * Converts fixed-size Opus packets to 16-bit little-endian PCM, then wraps PCM in a 44-byte WAV
 * header. opus2PCM decodes packet by packet into a reused short buffer and releases the native
 * decoder in finally. pcm2WAV writes the header from the PCM file's length and copies the samples
 * after it. Both calls must be given the same sample rate and channel count, since nothing checks
 * that they match.
 */
package com.zalneto.qhsdr.core

import com.aiview.sound_record.recorder.opus.OpusManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Opus2WAV {
    private const val DEFAULT_SAMPLE_RATE = 16000
    private const val DEFAULT_CHANNEL_COUNT = 1
    private const val DEFAULT_PACKET_SIZE = 160
    /**
     * Longest Opus frame in milliseconds; it sizes the decode buffer so any one frame fits.
     */
    private const val MAX_OPUS_FRAME_DURATION_MS = 120

    fun opus2PCM(
        opusPath: String,
        pcmPath: String,
        sampleRate: Int = DEFAULT_SAMPLE_RATE,
        channelCount: Int = DEFAULT_CHANNEL_COUNT,
        packetSize: Int = DEFAULT_PACKET_SIZE,
    ) {
        require(sampleRate > 0) { "sampleRate must be greater than 0" }
        require(channelCount in 1..2) { "channelCount must be 1 or 2" }
        require(packetSize > 0) { "packetSize must be greater than 0" }

        val decoder = OpusManager.createDecoder(sampleRate, channelCount)
        require(decoder != 0L) {
            "create opus decoder failed, sampleRate=$sampleRate, channelCount=$channelCount"
        }

        try {
            FileInputStream(opusPath).use { opusStream ->
                val encodedFrame = ByteArray(packetSize)
                // Room for 120 ms of interleaved samples: at 16000 Hz mono that is 16000 * 120 /
                // 1000 * 1 = 1920 shorts.
                val pcmBuffer = ShortArray(sampleRate * MAX_OPUS_FRAME_DURATION_MS / 1000 * channelCount)
                val pcmFile = File(pcmPath)
                // An existing PCM file is removed so output starts from an empty file.
                if (pcmFile.exists()) {
                    pcmFile.delete()
                }
                pcmFile.createNewFile()

                FileOutputStream(pcmFile).use { pcmStream ->
                    var readLength = opusStream.read(encodedFrame)
                    while (readLength != -1) {
                        val frameBytes = if (readLength == encodedFrame.size) {
                            encodedFrame
                        } else {
                            encodedFrame.copyOf(readLength)
                        }
                        val frameSize = OpusManager.decode(decoder, frameBytes, pcmBuffer)
                        // A result of zero or less writes nothing, and decoding moves on to the
                        // next packet.
                        if (frameSize > 0) {
                            // The result is treated as samples per channel: 320 from a stereo
                            // decoder gives 640 shorts, or 1280 bytes.
                            val sampleCount = frameSize * channelCount
                            // WAV PCM is little-endian, so the samples are packed explicitly
                            // instead of in the JVM's big-endian default order.
                            val pcmBytes = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
                            for (index in 0 until sampleCount) {
                                pcmBytes.putShort(pcmBuffer[index])
                            }
                            pcmStream.write(pcmBytes.array(), 0, sampleCount * 2)
                        }
                        readLength = opusStream.read(encodedFrame)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Exceptions above are printed and rethrown. The decoder is released on every path
            // after it is created.
            OpusManager.destroyDecoder(decoder)
        }
    }

    @Throws(IOException::class)
    fun pcm2WAV(
        pcmFile: File,
        outputWavFile: File,
        sampleRate: Int = DEFAULT_SAMPLE_RATE,
        channelCount: Int = DEFAULT_CHANNEL_COUNT
    ) {
        // The header's size fields come from pcmFile.length() before copying, so the PCM file must
        // not change while this runs.
        FileInputStream(pcmFile).use { stream ->
            FileOutputStream(outputWavFile).use { wavOut ->
                writeWavHeader(wavOut, pcmFile.length(), sampleRate, channelCount)
                // Copies in 4096-byte chunks and writes only the bytes each read returned.
                val buffer = ByteArray(4096)
                var length = stream.read(buffer)
                while (length != -1) {
                    wavOut.write(buffer, 0, length)
                    length = stream.read(buffer)
                }
                println("WAV 文件已生成: ${outputWavFile.absolutePath}")
            }
        }
    }

    @Throws(IOException::class)
    fun writeWavHeader(
        outputStream: FileOutputStream,
        fileLength: Long,
        sampleRate: Int,
        channelCount: Int
    ) {
        val header = ByteArray(44)
        // Bytes per second for 16-bit samples: 16000 Hz mono gives 16000 * 1 * 2 = 32000.
        val byteRate = sampleRate * channelCount * 16 / 8

        header[0] = 'R'.code.toByte()
        header[1] = 'I'.code.toByte()
        header[2] = 'F'.code.toByte()
        header[3] = 'F'.code.toByte()

        ByteBuffer.wrap(header, 4, 4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt((36 + fileLength).toInt())

        header[8] = 'W'.code.toByte()
        header[9] = 'A'.code.toByte()
        header[10] = 'V'.code.toByte()
        header[11] = 'E'.code.toByte()

        header[12] = 'f'.code.toByte()
        header[13] = 'm'.code.toByte()
        header[14] = 't'.code.toByte()
        header[15] = ' '.code.toByte()

        // A fmt chunk size of 16 and a format tag of 1 mark plain PCM.
        ByteBuffer.wrap(header, 16, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(16)
        ByteBuffer.wrap(header, 20, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(1.toShort())
        ByteBuffer.wrap(header, 22, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(channelCount.toShort())
        ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(sampleRate)
        ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(byteRate)
        // Block align is bytes per sample frame: 2 for mono, 4 for stereo.
        ByteBuffer.wrap(header, 32, 2).order(ByteOrder.LITTLE_ENDIAN).putShort((channelCount * 16 / 8).toShort())
        ByteBuffer.wrap(header, 34, 2).order(ByteOrder.LITTLE_ENDIAN).putShort(16.toShort())

        header[36] = 'd'.code.toByte()
        header[37] = 'a'.code.toByte()
        header[38] = 't'.code.toByte()
        header[39] = 'a'.code.toByte()

        // The data chunk size is the PCM length unchanged.
        ByteBuffer.wrap(header, 40, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(fileLength.toInt())
        outputStream.write(header)
    }
}
