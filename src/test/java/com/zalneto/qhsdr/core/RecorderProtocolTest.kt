/*
 * Checks the recorder protocol without a device. Small helpers build frames from ints. BlueAgent
 * encodes commands through the write hook set by setWriteData and takes replies through
 * reviceBlueData, while ParseBlueData turns frames into response objects and hands them to
 * listeners keyed by a string. Further tests cover Poster after a refused request, the sync path
 * that writes received voice frames to disk, OTA chunk requests, Ogg page splitting in Ogg2Opus,
 * and the lost-range bookkeeping in SyncFileHandler. SmartVox is initialised with the application
 * before every test.
 */
package com.zalneto.qhsdr.core

import android.app.Application
import android.os.Looper
import com.qihoo.smartvox.device.Poster
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.OnScanTimeoutListener
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.connector.IConnector
import com.zalneto.qhsdr.device.exception.DisconnectException
import com.zalneto.qhsdr.device.util.Ogg2Opus
import com.zalneto.qhsdr.device.util.SyncFileHandler
import com.zalneto.qhsdr.model.response.BatteryResponse
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.qhsdr.model.response.FileStatusResponse
import com.zalneto.qhsdr.model.response.FileSyncResultResponse
import com.zalneto.qhsdr.model.response.HandshakeResponse
import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import com.zalneto.qhsdr.model.response.SessionListResponse
import com.zalneto.qhsdr.model.response.StatusResponse
import com.zalneto.qhsdr.model.response.VoicePackageResponse
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Frames as the recorder protocol lays them out: type byte, little-endian command and fields. */
internal fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
/**
 * Low byte first: le16(0x1234) gives [0x34, 0x12].
 */
internal fun le16(v: Int) = intArrayOf(v and 0xFF, v shr 8 and 0xFF)
/**
 * ushr keeps the top byte within 0..255 for negative values. le32(-1) gives [255, 255, 255, 255],
 * and le32(0x01020304) gives [4, 3, 2, 1].
 */
internal fun le32(v: Int) = intArrayOf(v and 0xFF, v shr 8 and 0xFF, v shr 16 and 0xFF, v ushr 24)
/**
 * The type byte, followed by every part flattened in order.
 */
internal fun frame(type: Int, vararg parts: IntArray) = bytes(type, *parts.flatMap { it.toList() }.toIntArray())
/**
 * A type-1 frame with a two-byte command. For example, cmd(0x1E, le32(5)) gives [1, 0x1E, 0, 5, 0,
 * 0, 0].
 */
internal fun cmd(command: Int, vararg fields: IntArray) = frame(1, le16(command), *fields)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecorderProtocolTest {

    @Before
    fun setUp() {
        SmartVox.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun commandsAreEncodedAsTheProtocolNamesThem() {
        // Each case holds a label for the failure message, a call made on a fresh agent, and the
        // exact bytes that call must write.
        val cases = listOf<Triple<String, (BlueAgent) -> Unit, ByteArray>>(
            Triple("handshake", { it.handshake({ arrayOf("", "") }) {} }, bytes(1, 0x01, 0, 2, 1, 0)),
            Triple("status", { it.getDeviceStatus {} }, bytes(1, 0x03, 0)),
            Triple("battery", { it.getBatteryStatus {} }, bytes(1, 0x09, 0)),
            Triple("unbind", { it.unbind(1) }, bytes(1, 0x05, 0, 1)),
            Triple("wifi open", { it.openWifi {} }, bytes(1, 0x0A, 0)),
            Triple("start recording", { it.startRecording(1, 2) {} }, bytes(1, 0x14, 0, 1, 2, 0, 0, 0, 0)),
            Triple("pause recording", { it.pauseRecording(0x01020304) {} }, bytes(1, 0x15, 0, 4, 3, 2, 1)),
            Triple("resume recording", { it.resumeRecording(0x01020304, 1) {} }, bytes(1, 0x16, 0, 4, 3, 2, 1, 1)),
            Triple("end recording", { it.endRecording {} }, bytes(1, 0x17, 0)),
            Triple("file header", { it.requestRealTimeAudioStream(7, 100) {} },
                cmd(0x1C, le32(7), le32(100), le32(-1), intArrayOf(0))),
            Triple("stop transfer", { it.stopSyncRecordingLiveData(7) }, bytes(1, 0x1D, 0)),
            Triple("delete file", { it.deleteRecordingFile(5) {} }, cmd(0x1E, le32(5))),
        )
        for ((name, send, expected) in cases) {
            val agent = BlueAgent()
            var written: ByteArray? = null
            // The hook keeps only the latest frame and returns 0. If nothing is written, written
            // stays null and the comparison fails.
            agent.setWriteData { written = it; 0 }
            send(agent)
            // Only the last write is compared, so a command that writes more than once is judged
            // by its final frame.
            assertArrayEquals(name, expected, written)
        }
    }

    @Test
    fun sessionListRequestCarriesItsTagAndPage() {
        val agent = BlueAgent()
        var written = ByteArray(0)
        agent.setWriteData { written = it; 0 }
        agent.getRecordingList(3) {}
        // The first three bytes are the type and command. Bytes 7 to 11 must hold the requested 3
        // as one byte followed by four zeros. Bytes 3 to 6 are not checked.
        assertArrayEquals(bytes(1, 0x1A, 0), written.copyOfRange(0, 3))
        assertArrayEquals(bytes(3, 0, 0, 0, 0), written.copyOfRange(7, 12))
    }

    @Test
    fun ssnReplyIsAnsweredWithTokenAndManufacturerCode() {
        val agent = BlueAgent()
        // Every write is kept, because the handshake writes more than one frame.
        val written = mutableListOf<ByteArray>()
        agent.setWriteData { written.add(it); 0 }
        var handshake: HandshakeResponse? = null
        // The token and the code are supplied through a lambda, and both show up in the written
        // frame checked below.
        agent.handshake({ arrayOf("token0123456789a", "AB") }) { handshake = it }
        // A 56-value field made of the 9 characters pk+device followed by 47 zeros.
        val ssn = "pk+device".map { it.code }.toIntArray() + IntArray(56 - 9)
        // The reply the test name calls SSN. It leads the agent to write the frame checked as
        // written[1].
        agent.reviceBlueData(cmd(0x02, ssn, intArrayOf('V'.code, 1, 2, 3, 0)))
        // The handshake reply, which has to complete the callback with the parsed values.
        agent.reviceBlueData(cmd(0x01, intArrayOf(0), le16(2), intArrayOf(8, 1, 3, 4)))

        val token = "token0123456789a".map { it.code }.toIntArray()
        // The second write must carry the 16 token bytes and the code AB in exactly this layout.
        assertArrayEquals(bytes(1, 1, 0, 2, 1, 1, *token, 'A'.code, 'B'.code, 4, 'n'.code, 'o'.code, 't'.code, 'e'.code), written[1])
        assertEquals(HandshakeResponse(0, 2, 8, 1, 3, 4), handshake)
    }

    @Test
    fun aRequestRefusedWhileDisconnectedDoesNotHoldUpTheNext() {
        // A connector that accepts every send and otherwise does nothing.
        val connector = object : IConnector {
            override fun start(target: String, onScanTimeoutListener: OnScanTimeoutListener, enableLog: Boolean) {}
            override fun handShake() {}
            override fun send(data: ByteArray, retryIfFailed: Boolean) = true
            override fun release() {}
            override fun stop() {}
        }
        val poster = Poster(connector, BlueAgent())
        val errors = mutableListOf<Exception>()
        var handshakeSent = false
        // This first request has to end in an error, and that must not stop the next request from
        // being sent.
        poster.postRequest({}, {}, { errors.add(it) }, true, CommandType.STATUS, null, null, null)
        // Idling runs whatever the poster queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        poster.postRequest({ handshakeSent = true }, {}, { errors.add(it) }, true, CommandType.HANDSHAKE, null, null, null)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(handshakeSent)
        // Exactly one error, and it comes from the first request.
        assertTrue(errors.single() is DisconnectException)
    }

    @Test
    fun repliesAreParsedToTheValuesTheyCarry() {
        val session = 0x11223344
        // Each case pairs a listener key, an incoming frame and the object it must parse to.
        // Command replies are keyed by the command in decimal, such as 0x1A as 26, and voice
        // frames by voice followed by the session. le32(-16) reads back as 4294967280, so that
        // field is taken as unsigned 32 bits.
        val cases = listOf<Triple<String, ByteArray, Any>>(
            Triple("1", cmd(0x01, intArrayOf(0), le16(2), intArrayOf(8, 1, 3, 4)), HandshakeResponse(0, 2, 8, 1, 3, 4)),
            Triple("3", cmd(0x03, le32(4099), intArrayOf(1, 0, 1, 2, 0)), StatusResponse(4099, 1, 0, 1, 2, 0)),
            Triple("26", cmd(0x1A, le32(77), le16(2), le16(0), le32(session), le32(48000), le16(8), le32(session + 1), le32(-16), le16(0)),
                SessionListResponse(77, 2, 0, listOf(FileInfo(session, 48000, 8), FileInfo(session + 1, 4294967280L, 0)))),
            Triple("28", cmd(0x1C, le32(session), intArrayOf(2)), FileStatusResponse(session, 2, 5)),
            Triple("voice$session", frame(2, le32(session), le32(5), intArrayOf(3, 0xAA, 0xBB, 0xCC)),
                VoicePackageResponse(session, index = 5, start = 5, data = bytes(0xAA, 0xBB, 0xCC))),
            Triple("voice$session", frame(2, le32(session), le32(-1), intArrayOf(0)), VoicePackageResponse(session, index = -1)),
            Triple("29", cmd(0x1D, le32(session), le16(0)), FileFooterResponse(session, 0)),
            Triple("20", cmd(0x14, le32(session), intArrayOf(1), le32(1700000000), intArrayOf(0)), RecordingStartResponse(session, 1, 1700000000, 0)),
            Triple("24", cmd(0x18, le32(session), intArrayOf(2), le32(1700000001), intArrayOf(0)), RecordingStartResponse(session, 2, 1700000001, 0)),
            Triple("21", cmd(0x15, le32(session), intArrayOf(1), le32(1700000002), intArrayOf(4)), RecordingPauseResponse(session, 1, 1700000002, 4)),
            Triple("22", cmd(0x16, le32(session)), RecordingResumeResponse(session)),
            Triple("23", cmd(0x17, le32(session), intArrayOf(0, 1), le32(123456)), RecordingEndResponse(session, 0, 1, 123456)),
        )
        for ((key, data, expected) in cases) {
            // A new parser for each case, so bytes left over from one frame cannot affect the
            // next.
            val parser = ParseBlueData()
            var parsed: Any? = null
            parser.addListener(key) { parsed = it }
            parser.addData(data)
            // If no frame matched the key, parsed stays null and the check fails with that key as
            // its message.
            assertEquals(key, expected, parsed)
        }
    }

    @Test
    fun shortSsnFramesAndUnknownFrameTypesAreSkipped() {
        val parser = ParseBlueData()
        val parsed = mutableListOf<Any>()
        parser.addListener("2") { parsed.add(it) }
        parser.addListener("9") { parsed.add(it) }

        // 60 bytes after the command, fewer than the 61 the handshake test sends, so nothing is
        // delivered for key 2.
        parser.addData(cmd(0x02, IntArray(60)))
        assertEquals(emptyList<Any>(), parsed)

        // Two bytes of the unknown type 7 come first and are skipped. The battery frame behind
        // them still parses to level 80 with charging 1.
        parser.addData(bytes(0x07, 0x00) + cmd(0x09, intArrayOf(80, 1)))
        assertEquals(listOf<Any>(BatteryResponse(charging = 1, level = 80)), parsed)
    }

    @Test
    fun syncStoresNothingPastALostVoiceFrameUntilItIsAskedAgain() {
        val session = 42
        // A fresh directory for each run, so files from an earlier run cannot satisfy the checks.
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "sync").apply { deleteRecursively(); mkdirs() }
        val agent = BlueAgent()
        agent.setWriteData { 0 }
        // Syncs from offset 0 into dir, with every callback ignored.
        agent.syncRecordingFile(session, 0, dir.absolutePath, {}, { _, _ -> }, {})
        // Frame 2 is lost on the air; 3, 4 and the end still arrive.
        for (index in listOf(0, 1, 3, 4)) {
            // Each frame holds the session, the index, a length byte of 2, and two data bytes
            // equal to the index, so frame 1 carries [1, 1].
            agent.reviceBlueData(frame(2, le32(session), le32(index), intArrayOf(2, index, index)))
        }
        // Index -1 with no data ends the file.
        agent.reviceBlueData(frame(2, le32(session), le32(-1), intArrayOf(0)))
        agent.stopRecordingSync {}

        // Only frames 0 and 1 are stored, giving [0, 0, 1, 1]. Frames 3 and 4 are not stored,
        // because frame 2 never arrived.
        assertArrayEquals(bytes(0, 0, 1, 1), File(dir, "$session.avo").readBytes())
        // No file with the manager's file type is produced for the incomplete sync.
        assertFalse(File(dir, "$session${RecordFileManager.fileType}").exists())
    }

    @Test
    fun aStopFrameFromTheRecorderBeforeTheFileEndsEndsTheSyncAsFailed() {
        val session = 43
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "stopped").apply { deleteRecursively(); mkdirs() }
        val agent = BlueAgent()
        agent.setWriteData { 0 }
        val statuses = mutableListOf<FileStatusResponse>()
        // This sync reports statuses. One data frame is followed by the 0x1D reply before the file
        // ends.
        agent.syncRecordingFileNew(session, 0, dir.absolutePath, { statuses += it }, { _, _ -> }, {})
        agent.reviceBlueData(frame(2, le32(session), le32(0), intArrayOf(2, 1, 1)))
        agent.reviceBlueData(cmd(0x1D, le32(session), le16(0)))
        // The early stop is reported as a single status of 4 for the session.
        assertEquals(listOf(FileStatusResponse(session, 4)), statuses)

        val results = mutableListOf<FileSyncResultResponse>()
        // A second sync of the same session through syncRecordingFile, which reports through a
        // result callback instead.
        agent.syncRecordingFile(session, 0, dir.absolutePath, {}, { _, _ -> }, { results += it })
        agent.reviceBlueData(frame(2, le32(session), le32(0), intArrayOf(2, 1, 1)))
        agent.reviceBlueData(cmd(0x1D, le32(session), le16(0)))
        agent.stopRecordingSync {}
        // The failure comes back as -1 with the session id as text.
        assertEquals(listOf(FileSyncResultResponse(-1, session.toString())), results)
    }

    @Test
    fun aSecondOtaRequestGetsTheFirmwareBytesItNames() {
        // 40 bytes valued 0 to 39, so any slice can be recognised by its values.
        val firmware = File(RuntimeEnvironment.getApplication().cacheDir, "fw.bin").apply { writeBytes(ByteArray(40) { it.toByte() }) }
        val agent = BlueAgent()
        val written = mutableListOf<ByteArray>()
        agent.setWriteData { written.add(it); 0 }
        agent.startOTAUpgrade2(1, firmware.absolutePath, "V1.0.0", "V1.0.1", {}, { _, _ -> }, {}, null)
        // The requests are fed to the agent that DeviceConnector returns, while the check is made
        // on what this agent wrote.
        DeviceConnector.agent().reviceBlueData(cmd(0x34, le32(1), le32(0), le32(10)))
        DeviceConnector.agent().reviceBlueData(cmd(0x34, le32(1), le32(4), le32(8)))

        // The last write must be the writer's own OTA data frame for offset 4, carrying firmware
        // bytes 4, 5, 6 and 7.
        assertArrayEquals(DeviceConnector.agent().writeBlueData.otaDataCmd(4, bytes(4, 5, 6, 7)), written.last())
    }

    @Test
    fun oggPacketsLongerThanALaceSegmentArriveWhole() {
        val packets = mutableListOf<ByteArray>()
        // The callback receives a map of packet lists, and every list is added to packets in
        // order.
        val ogg = Ogg2Opus { it.values.forEach { list -> packets.addAll(list) } }
        val long = ByteArray(300) { it.toByte() }
        val short = ByteArray(100) { (it * 3).toByte() }
        // One stray byte first, as a stream picked up past its start has; then a page of two packets (300 = 255 + 45).
        val page = bytes(0x55, 'O'.code, 'g'.code, 'g'.code, 'S'.code, 0, 0, *IntArray(8), *le32(9), *le32(0), *le32(0), 3, 255, 45, 100)
        // The 400 bytes of packet data follow directly after the page header whose lacing values
        // describe them.
        ogg.decode(page + long + short)
        // Both packets have to arrive whole and in order, including the first one that crosses the
        // 255-byte lace.
        assertEquals(listOf(300, 100), packets.map { it.size })
        assertArrayEquals(long, packets[0])
        assertArrayEquals(short, packets[1])
    }

    @Test
    fun everyLostRangeOfACopiedFileIsAskedForAgain() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val data = File(dir, "7.avo").apply { writeBytes(ByteArray(20_000)) }
        // Lost ranges are stored as start,end lines. The range 100,200 lies inside 0,5000.
        val lost = File(dir, "7.avo.lost").apply { writeText("0,5000\n100,200\n9000,9500\n") }
        val file = RandomAccessFile(data, "rw")
        // 20 000 is the file length passed to the handler. Answers are posted to the main looper,
        // which is why each call is followed by an idle.
        val handler = SyncFileHandler(file, lost, 20_000, Looper.getMainLooper())
        val asked = mutableListOf<Pair<Long, Long>>()
        // Each getOffset call hands out the next range to ask for.
        handler.getOffset { start, end -> asked += start to end }
        shadowOf(Looper.getMainLooper()).idle()
        // A gap found while the first range is fetched is appended as the copy does it.
        lost.appendText("15000,15200\n")
        // The two further calls must give 9000,9500 and then the range appended after the first
        // call.
        repeat(2) {
            handler.getOffset { start, end -> asked += start to end }
            shadowOf(Looper.getMainLooper()).idle()
        }
        file.close()
        // 100,200 is never asked for on its own, because 0,5000 already covers it, and the range
        // appended during the copy is still picked up.
        assertEquals(listOf(0L to 5000L, 9000L to 9500L, 15000L to 15200L), asked)
    }
}
