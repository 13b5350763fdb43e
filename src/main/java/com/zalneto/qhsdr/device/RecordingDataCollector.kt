/*
 * Pulls a live audio stream for one session from the device and turns it into 16 kHz mono PCM
 * passed to onData. start() or resume() post a stream request from the current byte offset. Each
 * incoming chunk moves that offset forward and, while running, goes either straight to the
 * fixed-size Opus packet splitter or through the Ogg parser, whose pages feed the same splitter.
 * stop() clears the receive listener and asks the device to stop sending.
 */
package com.zalneto.qhsdr.device

import com.aiview.sound_record.recorder.opus.OpusManager
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.util.Ogg2Opus
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logI
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
* 接收实时录音数据：从 start 位置请求实时音频流，
* Opus 数据（否则 Ogg 页中的 Opus 包）解码为 PCM 后通过 onData 回调
* */
class RecordingDataCollector(
    private val sessionId: Int,
    private var start: Int = 0,
    val onData: (sessionId: Int, data: ByteArray) -> Unit,
    private val isOpus: Boolean = false
) {
    /**
     * Written by callers and by the request error callback, and read in the data callback; chunks
     * that arrive while it is false still move start forward but are not decoded.
     */
    @Volatile private var isRunning: Boolean = false

    // 16kHz 单声道 Opus 解码器
    val decoder = OpusManager.createDecoder(OPUS_SAMPLE_RATE, OPUS_CHANNEL_COUNT)
    val opusBuffer = mutableListOf<Byte>()

    /**
     * The offset counts every received byte, even while stopped, so a later request asks for data
     * after what has already arrived.
     */
    private val onVoiceData: (ByteArray) -> Unit = {
        start += it.size
        if (isRunning) {
            dataCallback(it)
        }
    }

    private fun dataCallback(buf: ByteArray) {
        if (isOpus) {
            decodeOpus(buf)
        } else {
            decodeOgg(buf)
        }
    }

    //解码Opus格式实时录音数据，每次取一个固定大小的包
    private fun decodeOpus(buf: ByteArray) {
        opusBuffer.addAll(buf.toList())
        var res = opusBuffer.size
        // Bytes short of a full packet stay buffered for the next chunk; for example 400 buffered
        // bytes yield two 160-byte packets and keep 80.
        while (res >= OPUS_PACKET_SIZE) {
            val opusPacket: ByteArray = opusBuffer.take(OPUS_PACKET_SIZE).toByteArray()
            // Sized for the longest frame: 16000 × 1 × 120 / 1000 = 1920 samples.
            val pcmData = ShortArray(OPUS_SAMPLE_RATE * OPUS_CHANNEL_COUNT * MAX_OPUS_FRAME_DURATION_MS / 1000)
            val samplesPerChannel = OpusManager.decode(decoder, opusPacket, pcmData)
            if (samplesPerChannel > 0) {  //opus解码成功
                // A 20 ms frame decodes to 320 samples, giving 640 bytes of little-endian PCM.
                val size = samplesPerChannel * OPUS_CHANNEL_COUNT
                val byteBuffer = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)  //每个采样2字节
                // 每个采样按小端顺序写入缓冲区
                for (i in 0 until size) {
                    val data = pcmData[i]
                    byteBuffer.putShort(data)
                }
                val pcmBuf = ByteArray(size * 2) {
                    byteBuffer.get(it)
                }
                logI("decode $samplesPerChannel")

                onData(sessionId, pcmBuf)

                byteBuffer.clear()
            }
            // The packet is removed whether or not decoding succeeded, so a packet that fails to
            // decode is skipped, not retried.
            repeat(OPUS_PACKET_SIZE) {
                opusBuffer.removeAt(0)
            }
            res -= OPUS_PACKET_SIZE //刨去一部分数据
        }
    }

    private var ogg2Opus: Ogg2Opus? = null
    /**
     * Joins the packets of every page in map order and sends them to the same 160-byte splitter.
     */
    private val onOggPage: (Map<Int, List<ByteArray>>) -> Unit = {
        val opusData = mutableListOf<Byte>()
        val oggFrames = it.values.toMutableList().flatMap { frame -> frame }
        oggFrames.forEach { frame ->
            opusData.addAll(frame.toList())
        }
        decodeOpus(opusData.toByteArray())
    }

    private fun decodeOgg(buf: ByteArray) {
        ogg2Opus?.decode(buf)
    }

    /**
     * This block must come after onOggPage: property initializers run in declaration order, so an
     * earlier init would pass Ogg2Opus a callback not yet set.
     */
    init {
        if (!isOpus) {
            ogg2Opus = Ogg2Opus(onOggPage)
        }
    }

    /**
     * A failed request clears isRunning, so start() or resume() has to be called again to receive
     * more data.
     */
    private fun syncData(onError: ((Exception) -> Unit)? = null, onSuccess: (()->Unit)? = null) {
        SmartVox.postCmd({
            it.requestRealTimeAudioStream(sessionId, start, onVoiceData)
        }, onSend = onSuccess, onError = {
            onError?.invoke(it)
            isRunning = false
        }, filterResponse = true, commandType = CommandType.FILE_HEADER
        )
    }

    fun resume() {
        isRunning = true
        syncData()
    }

    fun start(onError: ((Exception) -> Unit)? = null, onSuccess: (()->Unit)? = null) {
        logD("RecordingDataCollector start...." + this.hashCode())
        isRunning = true
        syncData(onError, onSuccess)
    }

    //停止实时录音数据接收
    fun stop() {
        logD("RecordingDataCollector stop...." + this.hashCode())
        // The receive listener is cleared before the stop command is posted; errors from that
        // command are ignored.
        DeviceConnector.connector().clearDataReceiveListener()
        isRunning = false
        SmartVox.postCmd({
            it.stopSyncRecordingLiveData(sessionId)
        }, onError = {}, filterResponse = true,
            commandType = CommandType.SEND_FILE_DELETE_OR_RECEIVE_STOP_REC)
    }

    private companion object {
        private const val OPUS_SAMPLE_RATE = 16000
        private const val OPUS_CHANNEL_COUNT = 1
        private const val MAX_OPUS_FRAME_DURATION_MS = 120
        private const val OPUS_PACKET_SIZE = 160
    }
}
