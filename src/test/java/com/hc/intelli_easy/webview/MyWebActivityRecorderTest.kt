package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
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
import com.qihoo.smartvox.device.connector.ble.bleServiceUUID
import com.zalneto.qhsdr.core.cmd
import com.zalneto.qhsdr.core.le16
import com.zalneto.qhsdr.core.le32
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.connector.ble.BleManager
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.util.ScanRspCache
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
import java.util.UUID

/** J32/J34/J37: the device page starts the SDK, binds a recorder and starts a recording through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyWebActivityRecorderTest {
    private val sn = "REC-NOTE-00001234"
    private val mac = "00:11:22:33:44:55"
    private val session = 0x0A0B0C0D
    private var controller: ActivityController<MyWebActivity>? = null
    private lateinit var webView: MyBridgeWebView
    private lateinit var gatt: BluetoothGatt
    private lateinit var fromDevice: BluetoothGattCharacteristic
    private val page = mutableListOf<String>()

    @After
    fun tearDown() {
        controller?.destroy()
        DeviceConnector.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper task by task (up to ms ahead), keeping every script the page is handed. */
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

    private fun reply(frame: ByteArray) {
        fromDevice.value = frame
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, fromDevice)
        pump()
    }

    private fun send(action: String, callback: String, parameters: String = "{}") {
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImp)
            .handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")
        pump()
    }

    @Test
    fun initSdkConnectAndStartRecordingReachThePage() {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val service = Robolectric.buildService(RecordService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordService::class.java), service.onBind(Intent()))
        val intent = Intent(app, MyWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/#/entry", title = "notes", barType = "3"))
        webView = Robolectric.buildActivity(MyWebActivity::class.java, intent).setup().also { controller = it }.get().binding.webView
        pump()

        DeviceConnector.setRunning(false) // a recorder test before this one in the same JVM may have left it running
        send("initSDK", "onInit")
        ScanRspCache.cacheScanRsp(mac, ScanRsp("59", "T100", "010203", sn, 0, "0002", "1"), "REC-NOTE", false, sn)
        send("connectBluetoothDevice", "onBind", """{"sn":"$sn","name":"R1 Note","token":"token","forceUnbind":"0"}""")

        gatt = shadowOf(BleManager.getInstance(app).curDevice).bluetoothGatts.last()
        val ble = BluetoothGattService(bleServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        ble.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        fromDevice = BluetoothGattCharacteristic(UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        fromDevice.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        ble.addCharacteristic(fromDevice)
        shadowOf(gatt).addDiscoverableService(ble)
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        pump(300)
        reply(cmd(0x02, "PK01+DEVICE9876".map { it.code }.toIntArray() + IntArray(56 - 15), intArrayOf('V'.code, 1, 2, 3, 0)))
        reply(cmd(0x01, intArrayOf(0), le16(2), intArrayOf(8, 1, 3, 4)))
        pump(100)
        assertTrue(page.toString(), "onBind('{\"code\":\"0\",\"sn\":\"$sn\",\"name\":\"R1 Note\"}')" in page)
        assertTrue(page.any { "_callback_device_connection_state_change" in it && "\"state\":\"0\"" in it })

        send("startRecordOrContinue", "onRec", """{"type":"start"}""")
        reply(cmd(0x1E, le32(0), intArrayOf(0)))
        reply(cmd(0x14, le32(session), intArrayOf(1), le32(1700000000), intArrayOf(0)))
        pump(100)
        assertTrue(page.toString(), page.any {
            "_callback_device_command" in it && "\"code\":\"0\",\"command\":\"start\",\"sessionId\":\"$session\"" in it
        })
    }
}
