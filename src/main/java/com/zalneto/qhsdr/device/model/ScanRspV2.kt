/*
 * Parses the second advertisement layout, which packs its flags into one header byte, and stores
 * the result as a ScanRsp subclass. The constructor fills the parent with projectCode2,
 * bindStateV2 and protocolVersionV2 as text, leaving factoryCode, version, sn and versionType
 * empty. fromBytes and fromJson build the same eight fields. toJson writes them under the keys
 * fromJson reads, which differ from the parent's keys.
 */
package com.zalneto.qhsdr.device.model

import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.toHexString
import com.zalneto.qhsdr.device.util.toInt
import org.json.JSONObject

class ScanRspV2(
        val bindStateV2: Int,      // bindState
        val protocolVersionV2: Int,
        val supportOTA: Boolean,
        val suportEncryption: Boolean,
        val deviceSecretType: Boolean,
        val productKey: String,
        val mac: String,
        val projectCode2: String) : ScanRsp("", projectCode2, "", "", bindStateV2, protocolVersionV2.toString(), "") {
    override fun toString(): String {
        return "ScanRspV2(productKey='$productKey', mac='$mac', projectCode2='$projectCode2', bindStateV2=$bindStateV2, protocolVersionV2=$protocolVersionV2, supportOTA=$supportOTA, suportEncryption=$suportEncryption, deviceSecretType=$deviceSecretType, )"
    }

    override fun toJson(): String {
        val json = JSONObject()
        json.put("productKey", productKey)
        json.put("mac", mac)
        json.put("projectCode2", projectCode2)
        json.put("bindStateV2", bindStateV2)
        json.put("protocolVersionV2", protocolVersionV2)
        json.put("supportOTA", supportOTA)
        json.put("suportEncryption", suportEncryption)
        json.put("deviceSecretType", deviceSecretType)
        return json.toString()
    }

    companion object {
        fun fromBytes(bytes: ByteArray): ScanRspV2? {
            logD("start to parse scan rsp v2...")
            try {
                // Uses the same 30-byte minimum and the same marker scan as the v1 parser, so both
                // start reading fields at the same offset.
                if (bytes.size < 30) {
                    return null
                }
                logD("bytes ${bytes.toHexString()}")

                val stack = BytesStack(bytes)
                var dataType = 0
                while (dataType != 0x1E) {
                    dataType = stack.pop(1).toInt()
                    //* companyIdentifierCode 固定是 0xFF
                    if (dataType == 0x1E && stack.pop(1).toInt() == 0xFF) {
                        break
                    }
                }

                // After the marker the layout is 2 factory bytes, 1 header byte, 12 product-key
                // bytes, 6 MAC bytes, 1 function-code byte and 2 project-code bytes. Returning
                // null for a factory code other than 60F3 lets ScanRsp.fromBytes fall back to v1.
                val factoryCode = stack.pop(2).toHexString()
                // 不是 0x60F3 厂商号和项目号的设备将被忽略
                if (factoryCode != "60F3") {
                    return null
                }

                //bit[0-2]: 表示当前协议版本号。方便兼容协议升级的不同版本。如: 0 表示为协议的 V1 版本
                //bit[3]: 表示当前是否支持 OTA 功能。1 为支持，0 为不支持
                //bit[4]: 表示当前设备在运行时接收的数据包格式，1 为使用 AES 加密传输, 0 为明文传输
                //bit[5]: 表示是否使用单独 DeviceSecret。0 为使用公共 DeviceSecret， 1 为使用单独 DeviceSecret
                //bit[6]: 表示当前是否已绑定 Wi-Fi。1 为已绑定，0 为未绑定
                //bit[7]: 保留，方便后续扩展
                val byteHeader = stack.pop(1).first().toUByte()
                // The masks pick out the bits listed above. For a header of 0x5B (0101 1011) this
                // gives protocol version 3, OTA and encryption on, the public DeviceSecret, and
                // bind state 1.
                val protocolVersionV2 = (byteHeader and 0x7u).toInt()
                val supportOTA = (byteHeader and 0x8u).toInt() > 0
                val suportEncryption = (byteHeader and 0x10u).toInt() > 0

                val deviceSecretType = (byteHeader and 0x20u).toInt() > 0
                val bindStateV2= if ((byteHeader and 0x40u).toInt() > 0){
                    1
                }else{
                    0
                }

                // productKey is decoded as UTF-8 from exactly 12 bytes, and the MAC is kept as the
                // hex of 6 bytes.
                val productKey = String(stack.pop(12), Charsets.UTF_8)
                val mac = stack.pop(6).toHexString()
                // The function-code byte must be popped so that the project code is read from the
                // two bytes after it.
                val functionCode = stack.pop(1).toHexString()

                // 3. projectCode
                val projectCode2 = parseProjectCode(stack.pop(2))

                return ScanRspV2(bindStateV2, protocolVersionV2, supportOTA, suportEncryption, deviceSecretType, productKey, mac, projectCode2)
            } catch (e: Exception) {
                logD(" parse scan rsp v2 failed " + e.toString())
            }
            return null
        }

        /**
         * There is no empty-string check here. An empty or malformed string, or a missing key,
         * throws inside the try, is logged and gives null.
         */
        fun fromJson(string: String): ScanRspV2? {
            try {
                val json = JSONObject(string)
                val productKey = json.getString("productKey")
                val mac = json.getString("mac")
                val projectCode2 = json.getString("projectCode2")
                val bindStateV2 = json.getInt("bindStateV2")
                val protocolVersionV2 = json.getInt("protocolVersionV2")
                val supportOTA = json.getBoolean("supportOTA")
                val suportEncryption = json.getBoolean("suportEncryption")
                val deviceSecretType = json.getBoolean("deviceSecretType")
                return ScanRspV2(bindStateV2, protocolVersionV2, supportOTA, suportEncryption, deviceSecretType, productKey, mac, projectCode2)
            } catch (e: Exception) {
                logD(" parse scan rsp v2 failed " + e.toString())
            }
            return null
        }
    }
}
