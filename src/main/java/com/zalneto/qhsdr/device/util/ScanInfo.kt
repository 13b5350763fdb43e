/*
 * Pairs a device's mac and name with its scan response and converts them to and from a JSON
 * string. A "ver" field chooses between the ScanRsp and ScanRspV2 parsers.
 */
package com.zalneto.qhsdr.device.util

import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.model.ScanRspV2
import org.json.JSONObject

class ScanInfo (
    val mac: String,
    val name: String,
    val scanRsp: ScanRsp
){
    companion object {

        private const val version1 = 1
        private const val version2 = 2

        fun fromJson(json: String): ScanInfo? {
            if (json.isEmpty()) {
                return null
            }
            return try {
                val jsonObj = JSONObject(json)
                val mac: String = jsonObj.getString("mac")
                val name: String = jsonObj.getString("name")
                // Any ver other than 2 goes to the v1 parser. A missing ver, mac or name makes
                // getInt or getString throw, and the catch turns that into null.
                val scanRsp: ScanRsp? =
                    if (jsonObj.getInt("ver") == version2) {
                        // v2
                        ScanRspV2.fromJson(jsonObj.getString("scanRsp"))
                    } else {
                        // v1
                        ScanRsp.fromJson(jsonObj.getString("scanRsp"))
                    }
                // An empty mac or name is also rejected, so a ScanInfo comes back only when all
                // three values are present.
                if (mac.isEmpty() || name.isEmpty() || scanRsp == null) {
                    null
                } else {
                    ScanInfo(
                        mac, name, scanRsp
                    )
                }

            } catch (e: java.lang.Exception) {
                null
            }
        }
    }

    fun toJson(): String {
        val jsonObj = JSONObject()
        jsonObj.put("mac", mac)
        jsonObj.put("name", name)
        jsonObj.put("scanRsp", scanRsp.toJson())
        // Written so that fromJson can pick the matching parser on read-back.
        jsonObj.put("ver", if (scanRsp is ScanRspV2) version2 else version1)
        return jsonObj.toString()
    }

    override fun toString(): String {
        return "ScanInfo(mac='$mac', name='$name', scanRsp=$scanRsp)"
    }
}
