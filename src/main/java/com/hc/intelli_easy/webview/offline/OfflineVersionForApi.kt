/*
 * Looks up the active version through OfflinePackageStore and reads its config from that version's
 * directory. Only if that gives nothing usable does it parse the bundled assets config with Gson
 * into OfflineConfigData.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.InputStreamReader

/**
 * 供 API 上报「当前离线包版本」。
 * 版本来源：active 版本目录中配置的 `version` 字段；
 * 未取到时回退为随安装包分发的 assets `offline_config.json`，仍无则为 "0"。**每次调用均打印日志。**
 */
object OfflineVersionForApi {

    private const val TAG = "OfflineVersionForApi"

    private fun readBundledVersionFromAssets(context: Context): String? {
        return try {
            // Any failure, such as a missing asset or malformed JSON, yields null, as does a blank
            // version after trimming. Either way resolve reports "0".
            context.assets.open("offline/offline_config.json").use { input ->
                val config = Gson().fromJson(
                    InputStreamReader(input, Charsets.UTF_8),
                    OfflineConfigData::class.java
                )
                config?.version?.trim()?.takeIf { it.isNotEmpty() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 解析并打印将要上报给 API 的版本号。
     */
    fun resolve(context: Context): String {
        val appContext = context.applicationContext
        val active = OfflinePackageStore.getActiveVersion(appContext)
        if (active != null) {
            val fromActive = OfflinePackageStore.readConfigInVersionDir(appContext, active)
                ?.version
                ?.trim()
            // A null active version, a missing config or a blank version falls through to assets.
            // For example, "  " trims to empty and is skipped.
            if (!fromActive.isNullOrEmpty()) {
                Log.i(TAG, "[离线流程] API 上报版本=$fromActive（来源 active 目录 active=$active）")
                return fromActive
            }
        }
        val bundled = readBundledVersionFromAssets(appContext)
        val value = bundled ?: "0"
        Log.i(
            TAG,
            "[离线流程] API 上报版本=$value（来源 ${if (bundled != null) "assets 内置" else "fallback"}）"
        )
        return value
    }
}
