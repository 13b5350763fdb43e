/*
 * Drives MyWebActivity's JavaScript bridge with the messages a page would send, against a
 * RecorderDevice started in the Robolectric application, and checks the scripts the WebView is
 * asked to evaluate. setUp freshens the recorder SDK. openPage then grants permissions, binds a
 * real RecordService, builds the activity and sends initSDK, and most tests call bind on top of
 * that. send hands one message to the bridge and pumps the main looper. pump copies each new
 * script into page, and await and awaitOverWifi poll that list until a match arrives; on failure
 * they report every script received. tearDown undoes this in reverse, ending with
 * releaseRecorderSdk.
 */
package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.activity.MyWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImp
import com.hc.intelli_easy.webview.service.RecordService
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.WifiSyncFileService
import com.zalneto.qhsdr.device.freshRecorderSdk
import com.zalneto.qhsdr.device.releaseRecorderSdk
import com.zalneto.utils.RecordManagerUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubdevice.RecorderDevice
import java.io.File
import java.time.Duration

/** The recorder jobs through the device page's bridge (MyWebActivity), as the page sends them, on the recorder stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecorderJobsTest {
    /**
     * Serves as both the name and the serial of the recorder, and is compared inside the bind and
     * info answers.
     */
    private val sn = "REC-NOTE-0005678"
    /**
     * Session ids of the two recordings openPage holds; the session list answers them with second
     * before first.
     */
    private val first = 1700000001
    private val second = 1700000002
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Left null unless a test creates it, so tearDown cleans up only what exists.
     */
    private var recorder: RecorderDevice? = null
    private var controller: ActivityController<MyWebActivity>? = null
    private var wifiService: ServiceController<WifiSyncFileService>? = null
    /**
     * Set by openPage; pump reads it, so calling pump or send before openPage throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var webView: MyBridgeWebView
    /**
     * Every distinct script the WebView evaluated, oldest first; await and the assertions search
     * it.
     */
    private val page = mutableListOf<String>()

    @Before
    fun setUp() = freshRecorderSdk()

    @After
    fun tearDown() {
        // Activity and Wi-Fi service go first, then the recorder, and the SDK last, the reverse of
        // how they were set up.
        controller?.destroy()
        wifiService?.destroy()
        recorder?.stop()
        releaseRecorderSdk()
    }

    /** Runs the main looper task by task for ms of its time, keeping every script the page is handed. */
    private fun pump(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // Measured on the fake uptime clock, so pump(0) runs only the tasks due at this instant.
        val end = SystemClock.uptimeMillis() + ms
        while (true) {
            // The shadow keeps only the latest script, so it is sampled before each task. A script
            // equal to the last one kept is skipped, which also drops a genuine repeat of the same
            // script.
            shadowOf(webView).lastEvaluatedJavascript?.let { if (page.lastOrNull() != it) page += it }
            val next = looper.nextScheduledTaskTime.toMillis()
            // Stops once nothing is due now and the next task is either absent (0) or later than
            // end. For example, with end at 1500 a task at 1600 stays queued.
            if (looper.isIdle && next !in 1..end) break
            // Moves the clock up to the next task and never backwards; a task that is already due
            // gets a zero advance.
            ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0, next - SystemClock.uptimeMillis())))
            looper.runOneTask()
        }
        // Leaves the clock at exactly end, so pump(ms) always spends ms of looper time even when
        // no task falls inside it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    /** Pumps until the page gets a script that matches, within ms of looper time. */
    private fun await(ms: Long = 10_000, match: (String) -> Boolean): String {
        val end = SystemClock.uptimeMillis() + ms
        // Steps of 100 ms of fake time; the default 10 s costs only the real time that the tasks
        // themselves take.
        while (page.none(match) && SystemClock.uptimeMillis() < end) pump(100)
        // Returns the newest match, since a callback such as onRec can be answered more than once.
        return page.lastOrNull(match) ?: throw AssertionError(page.joinToString("\n"))
    }

    /** As [await], while the Wi-Fi side also runs on threads of its own: within 30 s, the looper at most 5 times as fast. */
    private fun awaitOverWifi(match: (String) -> Boolean): String {
        // Uses wall-clock nanoseconds, because the fake looper clock does not bound the Wi-Fi
        // threads.
        val end = System.nanoTime() + 30_000_000_000L
        while (page.none(match) && System.nanoTime() < end) {
            pump(50)
            Thread.sleep(10)
        }
        return page.lastOrNull(match) ?: throw AssertionError(page.joinToString("\n"))
    }

    /**
     * Builds the message by string interpolation. parameters must therefore already be JSON text,
     * and action and callback must contain no quotes.
     */
    private fun send(action: String, callback: String, parameters: String = "{}") {
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImp)
            .handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")
        // Runs only the work already due, so answers that need looper time are left to await.
        pump()
    }

    /** The recorder page with the SDK started, and a recorder holding two recordings in reach. */
    private fun openPage(t240: Boolean = false): RecorderDevice {
        // Holds 30,000 and 9,000 bytes under first and second; deviceInfo expects their sum as
        // used storage.
        val device = RecorderDevice(sn, sn, "00:11:22:33:44:66", t240)
            .hold(first, ByteArray(30_000) { (it * 7).toByte() }).hold(second, ByteArray(9_000) { (it * 13).toByte() })
            .start(app).also { recorder = it }
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        // What a user grants on Android 12 and later: the legacy BLUETOOTH and BLUETOOTH_ADMIN end at API 30.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE)
        // The service is built directly, and its binder is registered so the activity's
        // bindService to RecordService connects to this instance.
        val service = Robolectric.buildService(RecordService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), service.onBind(Intent()))
        val intent = Intent(app, MyWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/#/entry", title = "notes", barType = "3"))
        // setup() takes the activity through create, start and resume; the controller is kept for
        // tearDown.
        webView = Robolectric.buildActivity(MyWebActivity::class.java, intent).setup().also { controller = it }.get().binding.webView
        pump()
        // The onInit answer is never awaited; later steps go on from whatever state the pumped
        // tasks left.
        send("initSDK", "onInit")
        return device
    }

    /** As the page does it: the page binds the recorder with the user's token. */
    private fun bind(t240: Boolean = false): RecorderDevice {
        val device = openPage(t240)
        send("connectBluetoothDevice", "onBind", """{"sn":"$sn","name":"R1 Note","token":"token","forceUnbind":"0"}""")
        // Matches the whole answer exactly: code 0 plus the same sn and name that were sent.
        await { it == "onBind('{\"code\":\"0\",\"sn\":\"$sn\",\"name\":\"R1 Note\"}')" }
        // Another 500 ms of looper time, so scripts that follow the bind answer are collected as
        // well.
        pump(500)
        return device
    }

    /**
     * Takes the newest _callback_device_command script for the named command, strips
     * callJSMessage( and the closing parenthesis, and returns data.parameters. For example,
     * callJSMessage({"data":{"parameters":{"sessionId":"5"}}}) gives {"sessionId":"5"}.
     */
    private fun command(name: String) = await { "_callback_device_command" in it && "\"command\":\"$name\"" in it }
        .let { JSONObject(it.substringAfter("callJSMessage(").removeSuffix(")")).getJSONObject("data").getJSONObject("parameters") }

    @Test
    fun scanHandsTheRecordersToThePageAndNoOtherDevice() {
        // Started but never bound; the scan answer must name sn and nothing containing 9999.
        RecorderDevice("Speaker-9999", "SPK-000000009999", "00:11:22:33:44:77", false).start(app)
        openPage()
        send("searchDeviceByBluetooth", "onFound")
        val found = await { it.startsWith("onFound('") }
        assertTrue(found, sn in found)
        assertFalse(found, "9999" in found)
        // Ends the scan; its answer is not checked.
        send("stopSearchDeviceByBluetooth", "onStop")
    }

    @Test
    fun bindAnswersTheRecorderAndTheConnectedState() {
        bind()
        assertTrue(page.toString(), page.any { "_callback_device_connection_state_change" in it && "\"state\":\"0\"" in it })
        assertTrue(RecordManagerUtils.isDeviceBound())
    }

    @Test
    fun unbindAnswersStateZeroAndForgetsTheRecorder() {
        bind()
        send("unbindBluetoothDevice", "onUnbind", """{"clear":1}""")
        await { it == "onUnbind('{\"code\":\"0\"}')" }
        assertFalse(RecordManagerUtils.isDeviceBound())
    }

    @Test
    fun deviceInfoCarriesTheRecordersBatteryAndStorage() {
        val device = bind()
        send("getRecordNoteDeviceInfo", "onInfo")
        val info = JSONObject(await { it.startsWith("onInfo('") }.substringAfter("('").removeSuffix("')"))
        assertEquals(sn, info.getString("sn"))
        assertEquals(device.battery.toString(), info.getString("battery"))
        assertEquals(device.storageTotal.toString(), info.getString("total"))
        // 30,000 + 9,000 bytes held in openPage.
        assertEquals("39000", info.getString("used"))
        send("getDeviceRecordState", "onState")
        // This answer is an unquoted object, unlike the quoted JSON string of onInfo.
        assertEquals("onState({\"recordState\": \"0\"})", await { it.startsWith("onState(") })
    }

    @Test
    fun recordStartPauseContinueStopReachThePageWithTheRecordersSession() {
        val device = bind()
        send("startRecordOrContinue", "onRec", """{"type":"start"}""")
        // The session id comes from the start command; pause, continue and stop must all carry the
        // same one.
        val session = command("start").getString("sessionId")
        assertFalse(page.toString(), page.any { "\"command\":\"stop\"" in it })
        pump(1000)
        send("stopRecordOrPause", "onRec", """{"type":"pause"}""")
        assertEquals(session, command("pause").getString("sessionId"))
        send("startRecordOrContinue", "onRec", """{"type":"continue"}""")
        assertEquals(session, command("continue").getString("sessionId"))
        pump(1000)
        send("stopRecordOrPause", "onRec", """{"type":"stop"}""")
        val stop = command("stop")
        assertEquals(session, stop.getString("sessionId"))
        // fileSize must equal the byte count of what the recorder stored for that session.
        assertEquals(device.recording(session.toInt()).size.toString(), stop.getString("fileSize"))
        assertTrue(stop.getString("fileSize").toInt() > 0)
    }

    private fun liveAudio(t240: Boolean) {
        bind(t240)
        send("startRecordOrContinue", "onRec", """{"type":"start"}""")
        command("start")
        val audio = await { "_callback_get_audio_stream_from_device" in it }
        val pcm = Base64.decode(JSONObject(audio.substringAfter("callJSMessage(").removeSuffix(")"))
            .getJSONObject("data").getJSONObject("parameters").getString("data"), Base64.DEFAULT)
        // 20 ms of 16 kHz mono PCM is 640 bytes; the recorder sent Opus packets (in Ogg pages unless a T240)
        assertEquals(0, pcm.size % 640)
        // Rejects an all-silent decode.
        assertTrue(pcm.any { it.toInt() != 0 })
        send("stopRecordOrPause", "onRec", """{"type":"stop"}""")
        command("stop")
    }

    @Test
    fun liveAudioFromAT240ReachesThePageAsPcm() = liveAudio(t240 = true)

    @Test
    fun liveAudioFromAnOggRecorderReachesThePageAsPcm() = liveAudio(t240 = false)

    @Test
    fun sessionListIsTheRecordersRecordings() {
        bind()
        send("getAudiosFromDevice", "onList")
        // The exact text, with fileSize as strings and second listed before first.
        assertEquals("onList('{\"code\":\"0\",\"data\":{\"recordList\":[{\"sessionId\":\"$second\",\"fileSize\":\"9000\"}," +
            "{\"sessionId\":\"$first\",\"fileSize\":\"30000\"}]}}')", await { it.startsWith("onList(") })
    }

    @Test
    fun bluetoothCopyWritesBothRecordingsAndAnswersCodeZero() {
        val device = bind()
        send("downLoadFileToPhoneByBluetooth", "onCopy",
            """{"files":[{"sessionId":$first,"fileSize":30000},{"sessionId":$second,"fileSize":9000}]}""")
        // Up to 60 s of looper time; this waits for the answer that lists both sessions, whatever
        // its code.
        val done = await(60_000) { it.startsWith("onCopy(") && "\"completedFiles\":\"$first,$second\"" in it }
        assertTrue(done, done.startsWith("onCopy('{\"code\":\"0\""))
        // No answer with code 1 may appear at any point during the copy.
        assertFalse(page.toString(), page.any { it.startsWith("onCopy('{\"code\":\"1\"") })
        // Each copy is saved as sessionId.mp3 in docDir and must match the recording byte for
        // byte.
        assertArrayEquals(device.recording(first), File(RecordFileManager.docDir, "$first.mp3").readBytes())
        assertArrayEquals(device.recording(second), File(RecordFileManager.docDir, "$second.mp3").readBytes())
    }

    @Test
    fun wifiTakesOverTheRunningBluetoothCopyAndFinishesIt() {
        val third = 1700000003
        // The third recording, 12,000 bytes, is held only after bind.
        val device = bind().hold(third, ByteArray(12_000) { (it * 3).toByte() })
        send("connectWifiwithDevice", "onWifi")
        // Before any copy has started, asking for Wi-Fi answers code 2.
        assertEquals("onWifi('{\"code\":\"2\"}')", await { it.startsWith("onWifi(") })

        send("downLoadFileToPhoneByBluetooth", "onCopy",
            """{"files":[{"sessionId":$first,"fileSize":30000},{"sessionId":$second,"fileSize":9000},{"sessionId":$third,"fileSize":12000}]}""")
        // Once the first file is copied, the page moves the copy to Wi-Fi.
        await { it.startsWith("onCopy('{\"code\":\"0\"") && "\"completedFiles\":\"$first\"" in it }
        send("connectWifiwithDevice", "onWifi")
        await { it == "onWifi('{\"code\":\"3\"}')" }
        // The host starts the service the app asked for.
        val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == WifiSyncFileService::class.java.name }
        // Creates the service and delivers startCommand with flags 0 and startId 1; the controller
        // is kept so tearDown destroys it.
        wifiService = Robolectric.buildService(WifiSyncFileService::class.java, started).create().startCommand(0, 1)
        // completedFiles must list all three sessions, including first, which was copied over
        // Bluetooth.
        awaitOverWifi { it.startsWith("onWifi('{\"code\":\"0\"") && "\"completedFiles\":\"$first,$second,$third\"" in it }
        awaitOverWifi { it == "onWifi('{\"code\":\"4\"}')" }
        for (session in listOf(first, second, third)) {
            assertArrayEquals(device.recording(session), File(RecordFileManager.docDir, "$session.mp3").readBytes())
        }
    }
}
