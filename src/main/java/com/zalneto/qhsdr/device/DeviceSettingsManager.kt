/*
 * Keeps one mutable DeviceInfo for the connected recorder and fills it from device replies, scan
 * data and handshake data. Each read sends a command through SmartVox.postCmd, whose cmd lambda
 * receives an agent; the agent's reply callback writes fields into deviceInfo, calls onSuccess,
 * then posts a copy to deviceInfoLiveData. The cached generalSettingsResponse is what the setters
 * change and resend, so setMicGain, setRecordMode and the first updateGeneralSettings overload do
 * nothing until general settings have been read once. Scan and SSN handlers set the protocol and
 * model flags and build the device id, and clear() drops the cache and the record.
 */
package com.zalneto.qhsdr.device

import androidx.lifecycle.MutableLiveData
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.model.Battery
import com.zalneto.qhsdr.device.model.DeviceId
import com.zalneto.qhsdr.device.model.DeviceInfo
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.model.ScanRspV2
import com.zalneto.qhsdr.device.model.StorageInfo
import com.zalneto.qhsdr.device.model.Version
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.toMacString
import com.zalneto.qhsdr.model.response.BatteryResponse
import com.zalneto.qhsdr.model.response.GeneralSettingsResponse
import com.zalneto.qhsdr.model.response.HandshakeResponse
import com.zalneto.qhsdr.model.response.SSNResponse
import com.zalneto.qhsdr.model.response.StatusResponse
import com.zalneto.qhsdr.model.response.TrackingDataResponse
import java.util.Locale

/**
 * As a Kotlin object this is created on first access, and init then registers listeners, so
 * DeviceConnector.agent() must be usable by that time.
 */
object DeviceSettingsManager {

    /**
     * Updated only through updateBattery; exposed read-only in name through batteryLiveData().
     */
    private val battryLiveData = MutableLiveData<Battery>()
    fun batteryLiveData() = battryLiveData

    /**
     * Every post sends deviceInfo.copy() rather than the live record, which the handlers keep
     * changing in place.
     */
    val deviceInfoLiveData = MutableLiveData<DeviceInfo>()

    /**
     * The shared record every handler writes into; clear() replaces it with a fresh instance.
     */
    var deviceInfo = DeviceInfo()
    /**
     * Null until readGeneralSettings or a settings write succeeds, and again after clear(); the
     * setters send this object back to the device.
     */
    private var generalSettingsResponse: GeneralSettingsResponse? = null
    /**
     * Set from the scan response type; it selects the V2 path in SSN handling and skips the
     * serial-based Wi-Fi password.
     */
    var isProtocolV2 = false
    /**
     * True only when the scan response projectCode equals "T240"; it changes readSettings,
     * syncTime and the casing of the V1 device id.
     */
    var _isT240 = false
    fun isT240() = _isT240

    init {
        listenBattery()
        listenModeChange()
    }

    /**
     * Only recScene is taken from a key-change event; other fields keep their last read values.
     */
    private fun listenModeChange() {
        DeviceConnector.agent().listenKeyChange {
            deviceInfo.recScene = it.recScene
            deviceInfoLiveData.postValue(deviceInfo.copy())
        }
    }

    /**
     * Only charging == 1 counts as charging, and any other value gives false.
     */
    internal fun updateBattery(it: BatteryResponse) {
        deviceInfo.battery = Battery(it.level, it.charging == 1)
        battryLiveData.postValue(deviceInfo.battery!!)
    }

    fun readBattery(
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.getBatteryStatus { battery ->
                        updateBattery(battery)
                        // Here $it is the agent passed to cmd, not the battery reply, because the
                        // inner lambda names its parameter battery.
                        logD("readBattery success... $it")
                        onSuccess?.invoke(deviceInfo)
                        deviceInfoLiveData.postValue(deviceInfo.copy())
                    }
                },
                onError = onError,
                commandType = CommandType.BATTERY
            )
    }

    /**
     * Copies five fields; micMode and timezone come only from the handshake.
     */
    internal fun updateFromGeneralSettings(it: GeneralSettingsResponse) {
        deviceInfo.adcGain = it.adcGain
        deviceInfo.micGain = it.micGain
        deviceInfo.recMode = it.recMode
        deviceInfo.recScene = it.recScene
        deviceInfo.recSecret = it.recSecret
    }

    fun readGeneralSettings(
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.getGeneralSettings {
                        // Caches the reply first so the setters and getMicGain see it.
                        generalSettingsResponse = it
                        updateFromGeneralSettings(it)
                        logD("readGeneralSettings success... $it")
                        onSuccess?.invoke(deviceInfo)
                        deviceInfoLiveData.postValue(deviceInfo.copy())
                    }
                },
                onError = onError,
                commandType = CommandType.GENERAL_SETTINGS
            )
    }

    fun readMac(
        onSuccess: ((String) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.readGeneralInfo {
                        // A code of 0 stores the formatted MAC; any other code stores the device's
                        // msg in the mac field instead.
                        deviceInfo.mac = if (it.code == 0) it.mac.toMacString() else it.msg
                        logD("readMac success... ${deviceInfo.mac}  ")
                        // Passes an empty string when mac is null.
                        onSuccess?.invoke(deviceInfo.mac ?: "")
                        deviceInfoLiveData.postValue(deviceInfo.copy())
                    }
                },
                onError = {
                    onError?.invoke(it)
                },
                commandType = CommandType.READ_INFORMATION
            )
    }

    /**
     * Returns the raw tracking reply to the caller and does not change deviceInfo, though it still
     * posts a copy.
     */
    fun traceData(
        onSuccess: ((TrackingDataResponse) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null,
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.getTrackData() {
                        logD("readMac success... $it")
                        onSuccess?.invoke(it)
                        deviceInfoLiveData.postValue(deviceInfo.copy())
                    }
                },
                onError = {
                    onError?.invoke(it)
                },
                commandType = CommandType.TRACKING_DATA
            )
    }

    fun readStorageInfo(
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.getStorageVolume {
                        // isFull is true only for the value 1.
                        deviceInfo.storageInfo = StorageInfo(
                            total = it.totalSpace,
                            free = it.free,
                            bytesPerSecond = it.useRate,
                            isFull = it.isFull == 1
                        )
                        logD("readStorageInfo success... $it")
                        onSuccess?.invoke(deviceInfo)
                        deviceInfoLiveData.postValue(deviceInfo.copy())
                    }
                },
                onError = onError,
                commandType = CommandType.SYSTEM_SPACE
            )
    }

    /**
     * Sends up to four commands one after another without waiting between them. Only the
     * general-settings read gets the callbacks, and its failure also calls onSuccess with whatever
     * deviceInfo holds, so the caller's onError is not reached from here.
     */
    fun readSettings(
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        // The MAC is read only on T240 devices.
        if (isT240()) {
            readMac()
        }
        readStorageInfo()
        readBattery()
        readGeneralSettings(onSuccess, { onSuccess?.invoke(deviceInfo) })
    }

    /**
     * Does nothing when nothing is cached; otherwise it sends settings as given, and the reply
     * replaces the cache and updates deviceInfo.
     */
    fun updateGeneralSettings(
        settings: GeneralSettingsResponse,
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        generalSettingsResponse?.let {
            SmartVox
                .postCmd(
                    cmd = {
                        it.setGeneralSettings(settings) {
                            generalSettingsResponse = it
                            updateFromGeneralSettings(it)
                            onSuccess?.invoke(deviceInfo.copy())
                        }
                    },
                    onError = onError,
                    commandType = CommandType.GENERAL_SETTINGS
                )
        }
    }

    /**
     * Applies update to the cached settings and sends the result. With an empty cache it reads
     * settings first and then applies update to the freshly cached reply, so update always gets a
     * device-sourced object.
     */
    fun updateGeneralSettings(
        update: (GeneralSettingsResponse) -> GeneralSettingsResponse,
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        generalSettingsResponse.let {
            if (it == null) {
                readGeneralSettings(
                    {
                        updateGeneralSettings(
                            update(generalSettingsResponse!!),
                            onSuccess,
                            onError
                        )
                    }, onError
                )
            } else updateGeneralSettings(update(generalSettingsResponse!!), onSuccess, onError)
        }
    }

    /**
     * onSuccess gets true only when the reply's usbmsCtl is 1, whatever enable was.
     */
    fun enableUSBMode(
        enable: Boolean,
        onSuccess: ((Boolean) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.enableUSBMode(enable) {
                        onSuccess?.invoke(it.usbmsCtl == 1)
                    }
                },
                onError = onError,
                commandType = CommandType.ENABLE_USB
            )

    }

    /**
     * Leaves isProtocolV2 and _isT240 as they are; the next scan response sets them again.
     */
    fun clear() {
        generalSettingsResponse = null
        deviceInfo = DeviceInfo()
    }

    fun updateDeviceInfoFromScanRsp(scanRsp: ScanRsp) {
        logD("updateFromScanRsp $scanRsp")
        deviceInfo.scanRsp = scanRsp
        isProtocolV2 = scanRsp is ScanRspV2
        // V1 takes the last eight characters of sn, e.g. a 20-character sn gives characters 12 to
        // 19; an sn shorter than 8 characters throws.
        if (!isProtocolV2) deviceInfo.wifiPassword =
            scanRsp.sn.substring(scanRsp.sn.length - 8)
        _isT240 = scanRsp.projectCode == "T240"
    }

    fun updateName(name: String?) {
        deviceInfo.name = name
    }

    /**
     * Passes false on T240 and true otherwise; the reply is only logged and no callback reaches
     * the caller.
     */
    fun syncTime() {
        SmartVox
            .postCmd(
                cmd = {
                    it.syncTime(!_isT240) { timeResponse ->
                        logD("syncTime success... $timeResponse")
                    }
                },
                commandType = CommandType.TIME
            )
    }

    /**
     * Requires deviceInfo.scanRsp to be a ScanRspV2, or the cast throws. The first ssn part
     * becomes the device name and the source of the Wi-Fi password (its last eight characters),
     * and the second part becomes the secret.
     */
    private fun handleV2DeviceInfo(it: SSNResponse, strings: List<String>) {
        val productKey = (deviceInfo.scanRsp as ScanRspV2).productKey
        deviceInfo.wifiPassword = strings[0].substring((strings[0].length - 8))
        deviceInfo.deviceId = DeviceId(
            productKey,
            strings[0],
            strings[1]
        )
    }

    private fun handleV1DeviceInfo(it: SSNResponse, strings: List<String>) {
        // The bound serial number takes precedence over the one from the scan response
        var sn = if (DeviceBindManager.bindSn?.isNotEmpty() == true)
            // Both branches take the first 12 characters, so a non-empty serial shorter than 12
            // throws; with neither serial present sn is empty.
            DeviceBindManager.bindSn?.substring(0, 12) ?: "" else
            (if (deviceInfo.scanRsp?.sn?.isNotEmpty() == true) deviceInfo.scanRsp?.sn?.substring(0, 12) ?: "" else "")
        var deviceName = strings[0]
        var deviceSecret = strings[1]
        // On T240 the serial and secret are lower-cased and the name upper-cased before building
        // the id, and recordings switch to the ".ogg" file type.
        if (_isT240) {
            sn = sn.lowercase(Locale.ROOT)
            deviceName = deviceName.uppercase(Locale.ROOT)
            deviceSecret = deviceSecret.lowercase(Locale.ROOT)
            RecordFileManager.fileType = ".ogg"
        }
        deviceInfo.deviceId = DeviceId(sn, deviceName, deviceSecret)
    }

    /**
     * Used for serials starting with "S": ssn parts are product key then device name, and the
     * bound serial goes in the middle slot of DeviceId.
     */
    private fun handlePreVersionDeviceInfo(
        it: SSNResponse,
        strings: List<String>,
        sn: String
    ) {
        val productKey = strings[0]
        val deviceName = strings[1]
        deviceInfo.deviceId = DeviceId(productKey, sn, deviceName)
    }

    /**
     * Copies five handshake fields; recording settings come from the general-settings read
     * instead.
     */
    fun updateDeviceInfoFromHandshakeResponse(it: HandshakeResponse) {
        deviceInfo.adcGain = it.adcGain
        deviceInfo.micMode = it.micMode
        deviceInfo.micGain = it.micGain
        deviceInfo.timezone = it.timezone
        deviceInfo.protVersion = it.protVersion
    }

    fun updateDeviceInfoFromSSNResponse(handshake: SSNResponse) {
        logD("updateFromSSNResponse $handshake")
        // Without a bound serial it returns before touching deviceId or version.
        val sn = DeviceBindManager.sn() ?: return
        logD("updateDeviceInfoFromSSNResponse sn:$sn")
        // Splitting "abc+def" gives ["abc", "def"]; an ssn without "+" gives one part, so deviceId
        // stays unchanged but version is still set.
        val strings = handshake.ssn.split("+")
        if (strings.size > 1) {
            // The "S" prefix check comes first, so it wins over the protocol flag.
            if (sn.startsWith("S")) handlePreVersionDeviceInfo(handshake, strings, sn)
            else if (isProtocolV2) handleV2DeviceInfo(handshake, strings)
            else handleV1DeviceInfo(handshake, strings)
        }
        // Version bytes arrive least significant first
        deviceInfo.version = Version(
            handshake.version, handshake.version_flag.toString(), handshake.version.reversedArray().joinToString(".")
        )
    }

    /**
     * onSuccess runs right after the reset is issued inside cmd, not after a device reply, and
     * onSend stops DeviceConnector; filterResponse is false here.
     */
    fun factoryReset(
        onSuccess: (() -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox
            .postCmd(
                cmd = {
                    it.factoryReset()
                    onSuccess?.invoke()
                },
                onSend = {
                    DeviceConnector.stop()
                },
                onError = onError,
                filterResponse = false,
                commandType = CommandType.FACTORY_RESET
            )
    }

    /**
     * Sets the gain on the cached object in place before sending, so the cache holds the new gain
     * even before the device replies. The reply then replaces the cache. Nothing happens when no
     * settings have been cached.
     */
    fun setMicGain(
        gain: Int,
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        generalSettingsResponse?.let {
            SmartVox
                .postCmd(
                    cmd = { agent ->
                        generalSettingsResponse?.let {
                            it.micGain = gain
                            agent.setGeneralSettings(it) {
                                generalSettingsResponse = it
                                updateFromGeneralSettings(it)
                                onSuccess?.invoke(deviceInfo.copy())
                            }
                        }
                    },
                    onError = onError,
                    commandType = CommandType.GENERAL_SETTINGS
                )
        }
    }

    /**
     * Also called from init; each event updates the battery, calls update, then posts a copy of
     * deviceInfo.
     */
    fun listenBattery(update: ((response: BatteryResponse) -> Unit)? = null) {
        DeviceConnector.agent().listenBatteryChange {
            updateBattery(it)
            update?.invoke(it)
            deviceInfoLiveData.postValue(deviceInfo.copy())
        }
    }

    /**
     * With realTime true and a cache present, it answers from the cache without asking the device;
     * otherwise it reads settings first.
     */
    fun getMicGain(
        realTime: Boolean = true,
        onSuccess: ((gain: Int) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        if (generalSettingsResponse != null && realTime) onSuccess?.invoke(
            generalSettingsResponse?.micGain ?: 0
        ) else
            readGeneralSettings({ onSuccess?.invoke(it.micGain) }, onError)
    }

    /**
     * Works like setMicGain but changes recMode on the cached object before sending it.
     */
    fun setRecordMode(
        mode: Int,
        onSuccess: ((DeviceInfo) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        generalSettingsResponse?.let {
            SmartVox
                .postCmd(
                    cmd = { agent ->
                        generalSettingsResponse?.let {
                            it.recMode = mode
                            agent.setGeneralSettings(it) {
                                generalSettingsResponse = it
                                updateFromGeneralSettings(it)
                                onSuccess?.invoke(deviceInfo.copy())
                            }
                        }
                    },
                    onError = onError,
                    commandType = CommandType.GENERAL_SETTINGS
                )
        }
    }

    /**
     * Answers from the cache when present; otherwise it reads first, and a failed read calls
     * settingsCall with null.
     */
    fun getGeneralSettings(settingsCall: ((settings: GeneralSettingsResponse?) -> Unit)) {
        if (generalSettingsResponse != null) settingsCall.invoke(generalSettingsResponse)
        else readGeneralSettings(
            {
                settingsCall.invoke(generalSettingsResponse)
            },
            { settingsCall.invoke(null) }
        )
    }

    /**
     * The status is passed straight to onSuccess and deviceInfo is not changed; filterResponse is
     * true here.
     */
    fun getDeviceStatus(
        onSuccess: ((status: StatusResponse) -> Unit)? = null,
        onError: ((error: Exception) -> Unit)? = null
    ) {
        SmartVox.postCmd(
            cmd = { deviceAgent ->
                deviceAgent.getDeviceStatus { status -> onSuccess?.invoke(status) }
            },
            onError = onError,
            filterResponse = true,
            commandType = CommandType.STATUS
        )
    }
}
