/*
 * Stores the most recently saved offline config as JSON at latestConfigFile, using one shared Gson
 * instance.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import com.google.gson.Gson
import java.io.FileReader
import java.io.FileWriter

/**
 * 最近一次保存的离线配置（latest）。
 */
object OfflineStateStore {

    private val gson = Gson()

    /**
     * A missing file or any read or parse exception gives null.
     */
    fun readLatest(context: Context): OfflineConfigData? {
        val f = OfflinePackagePaths.latestConfigFile(context)
        if (!f.isFile) return null
        return try {
            FileReader(f).use { r -> gson.fromJson(r, OfflineConfigData::class.java) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Creates the parent directory first and overwrites the file. Write exceptions reach the
     * caller.
     */
    fun saveLatest(context: Context, data: OfflineConfigData) {
        val f = OfflinePackagePaths.latestConfigFile(context)
        f.parentFile?.mkdirs()
        FileWriter(f).use { w ->
            gson.toJson(data, w)
        }
    }
}
