package com.zalneto.qhsdr.device

import android.bluetooth.BluetoothManager
import android.os.Looper
import com.zalneto.qhsdr.device.connector.ble.BleManager
import com.zalneto.qhsdr.device.util.ScanRspCache
import com.zalneto.utils.RecordManagerUtils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The recorder SDK keeps its Bluetooth, connection, bind, record and copy state in process-wide objects, which outlive
 * a test in one JVM. Tests start with [freshRecorderSdk] and end with [releaseRecorderSdk], as a new process would.
 */
fun freshRecorderSdk() {
    // The SDK's Bluetooth manager (made once) takes this test's host Bluetooth, as it would in a new process.
    val app = RuntimeEnvironment.getApplication()
    val bluetooth = app.getSystemService(BluetoothManager::class.java)
    for ((field, value) in listOf("context" to app, "bluetoothManager" to bluetooth, "bluetoothAdapter" to bluetooth.adapter)) {
        BleManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(BleManager.getInstance(app), value)
    }
    // The record state as a closed recorder page leaves it (MyWebActivity.onDestroy), whichever test ran before.
    RecordManager.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Called while the test's application still stands: ends the device session and forgets what the SDK held. */
fun releaseRecorderSdk() {
    SmartVox.disconnect()
    shadowOf(Looper.getMainLooper()).idle()
    ScanRspCache.clear("")
    RecordManager.session = null
    RecordManagerUtils.setRecordSessionId(null)
    RecordFileManager.clearSyncingState()
    RecordFileManager.syncingFileList.clear()
    RecordFileManager.clearPersistedTasks()
    RecordFileManager.fileType = ".mp3"
    // The SDK's download folder stays that of the first test: what a test copied there goes with the test.
    File(RecordFileManager.docDir).listFiles()?.forEach(File::delete)
    DeviceSettingsManager._isT240 = false
}
