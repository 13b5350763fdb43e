/*
 * Turns a device's scan advertisement into a ScanRsp and round-trips it through JSON. fromBytes
 * first hands the raw bytes to ScanRspV2.fromBytes and falls back to the v1 layout only when that
 * returns null, so callers may get the ScanRspV2 subclass. Both parsers read forward through a
 * BytesStack, so each field's position depends on the bytes consumed before it. toJson and
 * fromJson share the same key set, including address, which toString leaves out.
 */
package com.zalneto.qhsdr.device.model

import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.toHexString
import com.zalneto.qhsdr.device.util.toInt
import org.json.JSONObject

/****
 *
 *     扫描结果 v1
 */
open class ScanRsp(
        val factoryCode: String,
        val projectCode: String,
        val version: String,
        val sn: String,
        val bindState: Int,
        val protocolVersion: String,
        val versionType: String,
        var address: String = ""
) {
    override fun toString(): String {
        return "ScanRsp(factoryCode='$factoryCode', projectCode=$projectCode, version='$version', SN='$sn', bindState=$bindState, protocolVersion=$protocolVersion, versionType='$versionType')"
    }

    /**
     * Writes the keys that fromJson reads back, including address, which stays empty unless it was
     * assigned after construction.
     */
    open fun toJson(): String {
        val json = JSONObject()
        json.put("factoryCode", factoryCode)
        json.put("projectCode", projectCode)
        json.put("version", version)
        json.put("SN", sn)
        json.put("bindState", bindState)
        json.put("protocolVersion", protocolVersion)
        json.put("versionType", versionType)
        json.put("address", address)
        return json.toString()
    }

    companion object {
        /**
         * An empty string returns null. A missing key or a non-integer bindState throws inside the
         * try, is logged and also gives null, so JSON from ScanRspV2.toJson, which has no
         * factoryCode key, comes back null.
         */
        fun fromJson(jsonStr: String): ScanRsp? {
            try {
                if (jsonStr.isNotEmpty()) {
                    val json = JSONObject(jsonStr)
                    val factoryCode = json.getString("factoryCode")
                    val projectCode = json.getString("projectCode")
                    val version = json.getString("version")
                    val sn = json.getString("SN")
                    val bindState = json.getInt("bindState")
                    val protocolVersion = json.getString("protocolVersion")
                    val versionType = json.getString("versionType")
                    val address = json.getString("address")
                    return ScanRsp(factoryCode, projectCode, version, sn, bindState, protocolVersion, versionType, address)
                }
            } catch (e: Exception) {
                logE(e.toString())
            }
            return null
        }

        fun fromBytes(bytes: ByteArray): ScanRsp? {
            try {
                // Inputs shorter than 30 bytes are rejected before either layout is tried.
                if (bytes.size < 30) {
                    return null
                }

                ScanRspV2.fromBytes(bytes)?.also {
                    return it
                }

                val stack = BytesStack(bytes)
                var dataType = 0
                // Skips ahead one byte at a time. The loop ends at the first 0x1E byte whether or
                // not the byte after it is 0xFF, and in both cases that next byte has already been
                // consumed.
                while (dataType != 0x1E) {
                    dataType = stack.pop(1).toInt()
                    //* companyIdentifierCode 固定是0xFF
                    if (dataType == 0x1E && stack.pop(1).toInt() == 0xFF) {
                        break
                    }
                }

                // 2. factoryCode
                val factoryCode = stack.pop(1).toHexString()
                // 3. projectCode
                val proRem = stack.pop(1).toInt()
                val projectCode = parseProjectCode(stack.pop(proRem))
                // 4. version type
                val versionRem = stack.pop(1).toInt()
                // versionRem counts the one-byte type plus the version, so with versionRem 4 the
                // type takes one byte and the version takes the next three.
                val versionType = String(stack.pop(1))
                // 5. version
                val versionRealRem = versionRem - 1
                val version = stack.pop(versionRealRem).toHexString()
                // 6. SN
                val snRem = String(stack.pop(stack.pop(1).toInt()))
                // 7. binding state
                val bindState = (stack.pop(1)).toInt()
                // 8. protocol version
                val protocolVersion = stack.pop(2).toHexString()

                // address is left at its empty default. Any exception thrown while parsing is
                // logged and gives null.
                return ScanRsp(factoryCode, projectCode, version, snRem, bindState, protocolVersion, versionType)
            } catch (e: Exception) {
                logD(" parse scan rsp v1 failed " + e.toString())
            }
            return null
        }
    }
}
