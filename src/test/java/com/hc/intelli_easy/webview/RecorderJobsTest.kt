package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.activity.MyWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImp
import com.hc.intelli_easy.webview.service.RecordService
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.connector.ble.BleManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** J33 scan for recorders, through the device page's bridge on the Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecorderJobsTest {
    private val sn = "REC-NOTE-00005678"
    private val mac = "00:11:22:33:44:66"
    private var controller: ActivityController<MyWebActivity>? = null
    private lateinit var webView: MyBridgeWebView
    private val page = mutableListOf<String>()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        controller?.destroy()
        DeviceConnector.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pump(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (true) {
            shadowOf(webView).lastEvaluatedJavascript?.let { if (page.lastOrNull() != it) page += it }
            if (!looper.isIdle) looper.runOneTask()
            else if (looper.nextScheduledTaskTime.toMillis().let { it in 1..end }) looper.runToNextTask()
            else break
        }
    }

    private fun send(action: String, callback: String, parameters: String = "{}") {
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImp)
            .handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")
        pump()
    }

    private fun openPage() {
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val service = Robolectric.buildService(RecordService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), service.onBind(Intent()))
        val intent = Intent(app, MyWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/#/entry", title = "notes", barType = "3"))
        webView = Robolectric.buildActivity(MyWebActivity::class.java, intent).setup().also { controller = it }.get().binding.webView
        pump()
        DeviceConnector.setRunning(false)
        send("initSDK", "onInit")
    }

    @Test
    fun j33ScanHandsTheAdvertisingRecorderToThePage() {
        openPage()
        val adapter = BleManager.getInstance(app).bluetoothAdapter!!
        shadowOf(adapter).setEnabled(true)
        send("searchDeviceByBluetooth", "onFound")
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertTrue("no scan started", scanner.scanCallbacks.isNotEmpty())
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName(sn)
        // length, type 0xFF (manufacturer data): 0x1E 0xFF, factory 0x59, project "T\u0001", version 'V' 1.2.3, SN, unbound, protocol 0002
        val data = intArrayOf(0x1E, 0xFF, 0x59, 2, 'T'.code, 1, 4, 'V'.code, 1, 2, 3, sn.length) + sn.map { it.code } + intArrayOf(0, 0, 2)
        val adv = byteArrayOf((data.size + 1).toByte(), 0xFF.toByte()) + ByteArray(data.size) { data[it].toByte() }
        @Suppress("DEPRECATION")
        val result = ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0)
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        pump()
        assertTrue(page.toString(), page.any { it.startsWith("onFound('") && sn in it })
        send("stopSearchDeviceByBluetooth", "onStop")
        assertTrue(scanner.scanCallbacks.isEmpty())
    }
}
