/*
 * Caches ScanInfo per device in memory under two keys: a short SN made of the last four
 * characters, and the full SN. Full-SN entries can also be persisted through SPUtil as ScanInfo
 * JSON. getScanInfoBySN looks in memory by full SN, then in the preferences file, then in memory
 * by short SN, while hasCached consults only the file.
 */
package com.zalneto.qhsdr.device.util

import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.model.ScanRspV2
import kotlin.math.max

object ScanRspCache {

    private const val prefixShortSNKey = "prefixShortSN"
    private const val prefixFullSNKey = "prefixFullSN"

    private val scanInfoCache = HashMap<String, ScanInfo>()

    /**
     * For ScanRspV2 the short SN comes from the name, otherwise from scanRsp.sn. For example, the
     * name "QH-AB1234" yields "1234", and strings shorter than four characters are used whole.
     */
    private fun getShortSN(scanRsp: ScanRsp, name: String): String {
        if (scanRsp is ScanRspV2) {
            return name.substring(
                startIndex = max(0, name.length - 4)
            )
        }
        return scanRsp.sn.substring(
            startIndex = max(0, scanRsp.sn.length - 4)
        )
    }

    /**
     * 写入缓存
     */
    fun cacheScanRsp(mac: String, scanRsp: ScanRsp, name: String, saveToFile: Boolean = false, fullSN: String? = null) {
        val scanInfo = ScanInfo(
            mac, name, scanRsp
        )
        val cacheShortKey = prefixShortSNKey + getShortSN(scanRsp, name)
        scanInfoCache[cacheShortKey] = scanInfo
        // Without a full SN only the short key is stored, and saveToFile has no effect.
        if (!fullSN.isNullOrEmpty()) {
            val cacheFullKey = prefixFullSNKey + fullSN
            scanInfoCache[cacheFullKey] = scanInfo
            if (saveToFile) {
                SPUtil.putString(cacheFullKey, scanInfo.toJson())
            }
        }
    }

    /**
     * 清除缓存信息
     * @param sn  string
     */
    fun clear(sn: String) {
        val cacheFullKey = prefixFullSNKey + sn
        // Empties the whole in-memory map, not just this device. The file entry becomes an empty
        // string, which ScanInfo.fromJson rejects, so hasCached returns false for this sn until it
        // is saved again.
        scanInfoCache.clear()
        SPUtil.putString(cacheFullKey, "")
    }

    /**
     * 根据设备SN获取缓存信息
     * @param sn  string    设备号
     */
    fun getScanInfoBySN(sn: String): ScanInfo? {
        try {
            val fullKey = prefixFullSNKey + sn
            // An sn shorter than four characters makes substring throw, and the catch below turns
            // that into null.
            val shortKey = prefixShortSNKey + sn.substring(startIndex = sn.length - 4)
            val fullSNCachedInfo = scanInfoCache[fullKey]
            if (fullSNCachedInfo != null) {
                logD("get from cache full sn....")
                return fullSNCachedInfo
            }
            val cacheFullSNStr = SPUtil.getString(fullKey, null)
            if (cacheFullSNStr != null) {
                val fullSnInfo = ScanInfo.fromJson(cacheFullSNStr)
                if (fullSnInfo != null) {
                    // A file hit is copied into memory so the next lookup skips parsing.
                    scanInfoCache[fullKey] = fullSnInfo
                    logD("get from file cache full sn....")
                    return fullSnInfo
                }
            }
            val shortSNCachedInfo = scanInfoCache[shortKey]
            if (shortSNCachedInfo != null) {
                logD("get from cache short sn....")
                return shortSNCachedInfo
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * 根据设备SN判断本地文件中是否有缓存信息
     * @param sn  string    设备号
     */
    fun hasCached(sn: String): Boolean {
        val fullKey = prefixFullSNKey + sn
        val cacheFullSNStr = SPUtil.getString(fullKey, null)
        if (cacheFullSNStr != null) {
            val fullSnInfo = ScanInfo.fromJson(cacheFullSNStr)
            if (fullSnInfo != null) {
                logD("has cached $fullSnInfo....")
                return true
            }
        }
        return false
    }
}
