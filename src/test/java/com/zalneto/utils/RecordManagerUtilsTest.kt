/*
 * Exercises RecordManagerUtils against a RecorderDevice peer on Robolectric's Bluetooth shadows.
 * Each test starts from reset SDK state and runs in order: it grants permissions, starts the peer,
 * initialises SmartVox, binds, starts a recording, then pauses the wrong session. The test's own
 * code finishes only after the main looper is idled past the peer's posted replies.
 */
package com.zalneto.utils

import android.Manifest
import android.app.Application
import android.os.Looper
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.RecordMode
import com.zalneto.qhsdr.device.RecordScene
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.freshRecorderSdk
import com.zalneto.qhsdr.device.releaseRecorderSdk
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubdevice.RecorderDevice
import java.time.Duration

/** The app's facade over the recorder SDK, on the recorder stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordManagerUtilsTest {
    private val sn = "REC-NOTE-0001234"
    private var recorder: RecorderDevice? = null

    /**
     * idleFor moves the main looper's clock ahead by ms and runs what falls due; the peer posts
     * each notification 10 ms after the last, so callbacks land only while idling.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() = freshRecorderSdk()

    @After
    fun tearDown() {
        // Stopping the peer first drops its queued frames and growth ticks, so none reach the SDK
        // during releaseRecorderSdk's idle.
        recorder?.stop()
        releaseRecorderSdk()
    }

    @Test
    fun startRecordTakesTheRecordersSessionAndAPauseTheRecorderRefusesFailsWithItsCode() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        recorder = RecorderDevice(sn, sn, "00:11:22:33:44:55", false).start(app)
        SmartVox.init(app)
        var bound = false
        RecordManagerUtils.bind(sn, "token", { _, _, _ -> bound = true }, { code, msg -> throw AssertionError("$code $msg") })
        // Binding takes several write and notify round trips; a second of looper time lets them
        // all arrive.
        idle(1000)
        assertTrue(bound)

        var started: RecordingStartResponse? = null
        RecordManagerUtils.startRecord(RecordMode.NORMAL, RecordScene.NORMAL, { started = it }, { throw it })
        idle(100)
        // The peer makes this id from the current time in seconds when it answers command 0x14.
        assertEquals(started!!.sessionId, RecordManager.getSessionId())

        // A pause for a session the recorder is not recording: it answers with a non-zero result.
        RecordManagerUtils.setRecordSessionId(started!!.sessionId + 1)
        var failure: Exception? = null
        RecordManagerUtils.pauseRecord({ throw AssertionError("paused") }, { failure = it })
        idle(100)
        // For command 0x15 the peer sends result byte 1 when the session is not the one recording
        // or it is already paused.
        assertEquals(1, (failure as SVException).code)
    }
}
