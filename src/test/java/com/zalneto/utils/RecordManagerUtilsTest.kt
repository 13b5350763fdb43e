package com.zalneto.utils

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.qihoo.smartvox.device.connector.ble.bleServiceUUID
import com.zalneto.qhsdr.core.bytes
import com.zalneto.qhsdr.core.cmd
import com.zalneto.qhsdr.core.le16
import com.zalneto.qhsdr.core.le32
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.RecordMode
import com.zalneto.qhsdr.device.RecordScene
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.connector.ble.BleManager
import com.zalneto.qhsdr.device.exception.SVException
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.util.ScanRspCache
import com.zalneto.qhsdr.model.response.RecordingStartResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.UUID

/** The app's facade over the recorder SDK, driven against a recorder on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordManagerUtilsTest {
    private val sn = "REC-NOTE-00001234"
    private val mac = "00:11:22:33:44:55"
    private val session = 0x0A0B0C0D

    private lateinit var gatt: BluetoothGatt
    private lateinit var fromDevice: BluetoothGattCharacteristic

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun reply(frame: ByteArray) {
        fromDevice.value = frame
        @Suppress("DEPRECATION")
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, fromDevice)
        idle()
    }

    private fun written() = shadowOf(gatt).latestWrittenBytes

    /** Binds the recorder as the app does (J34): GATT connection, MTU, services, then the handshake. */
    private fun bindRecorder() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        SmartVox.init(app)
        ScanRspCache.cacheScanRsp(mac, ScanRsp("59", "T100", "010203", sn, 0, "0002", "1"), "REC-NOTE", false, sn)

        var bound = false
        RecordManagerUtils.bind(sn, "token", { _, _, _ -> bound = true }, { code, msg -> throw AssertionError("$code $msg") })
        idle()

        gatt = shadowOf(BleManager.getInstance(app).curDevice).bluetoothGatts.last()
        val service = BluetoothGattService(bleServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        fromDevice = BluetoothGattCharacteristic(UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        fromDevice.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
            BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(fromDevice)
        shadowOf(gatt).addDiscoverableService(service)

        // The shadow answers the PHY and MTU requests and the service discovery that follow.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle(300)
        assertArrayEquals(bytes(1, 0x01, 0, 2, 1, 0), written())

        val ssn = "PK01+DEVICE9876".map { it.code }.toIntArray() + IntArray(56 - 15)
        reply(cmd(0x02, ssn, intArrayOf('V'.code, 1, 2, 3, 0)))
        reply(cmd(0x01, intArrayOf(0), le16(2), intArrayOf(8, 1, 3, 4)))
        idle(100)
        assertTrue(DeviceConnector.isConnected())
        assertTrue(bound)
        // Once bound, the SDK sets the recorder's clock; the recorder answers.
        assertArrayEquals(bytes(1, 0x04, 0), written().copyOfRange(0, 3))
        reply(cmd(0x04, le32(1700000000), intArrayOf(0, 0)))
    }

    @Test
    fun startRecordWritesTheStartCommandAndTakesTheDeviceSession() {
        bindRecorder()

        var started: RecordingStartResponse? = null
        RecordManagerUtils.startRecord(RecordMode.NORMAL, RecordScene.NORMAL, { started = it }, { throw it })
        idle()
        // Any Bluetooth sync is stopped first; the device answers the stop, then the start goes out.
        assertArrayEquals(bytes(1, 0x1D, 0), written())
        reply(cmd(0x1E, le32(0), intArrayOf(0)))
        assertArrayEquals(bytes(1, 0x14, 0, 1, 1, 0, 0, 0, 0), written())

        reply(cmd(0x14, le32(session), intArrayOf(1), le32(1700000000), intArrayOf(0)))
        assertEquals(RecordingStartResponse(session, 1, 1700000000, 0), started)
        assertEquals(session, RecordManager.getSessionId())

        // The app's record-state observer hands the session on, as RecordService does.
        RecordManagerUtils.setRecordSessionId(RecordManager.getSessionId())
        var failure: Exception? = null
        RecordManagerUtils.pauseRecord({ throw AssertionError("paused") }, { failure = it })
        idle()
        assertArrayEquals(cmd(0x15, le32(session)), written())
        reply(cmd(0x15, le32(session), intArrayOf(1), le32(1700000100), intArrayOf(1)))
        assertEquals(1, (failure as SVException).code)
    }
}
