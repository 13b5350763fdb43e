/*
 * Every check in resolve falls back to the online base URL: the SDK gate, an active installed
 * version, the cached switch value, and an entry file found in that version's directory. Only when
 * all pass does it return the entry's file URI with the home route fragment appended. The switch
 * is read once per process and cached, so a newer config changes the choice only after a restart.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import android.net.Uri
import android.os.Build
import com.hc.intelli_easy.network.NetworkConfig
import java.io.File

/**
 * 解析主 WebView 首页 URL：优先使用已安装的本地离线包入口 HTML，否则用线上首页 [NetworkConfig.baseH5Url]。
 *
 * **仅当系统版本不低于 Android 11、配置的 `switch` 为 `"1"` 且本地存在离线入口文件时**才返回 `file://` 地址；
 * `switch` 非 `1`（含缺省）视为线上模式，一律用 [NetworkConfig.baseH5Url]。
 */
object OfflineHomeUrlResolver {
    private const val TAG = "OfflineHomeUrl"

    /** 仅 `1` 允许使用离线包 */
    private const val SWITCH_OFFLINE = "1"

    /** 拼在离线入口 `file://` 地址之后的首页路由 */
    private const val OFFLINE_HOME_FRAGMENT = "#/h5/home?wait_load=1"

    /**
     * **仅在本次进程内首次** [resolve] 时读 state+config，并缓存结果。
     */
    @Volatile
    private var sessionSwitchCaptured = false
    @Volatile
    private var sessionSwitch: String? = null

    /**
     * 解析本次采用的 `switch` 原始值（缺省按 `"0"` 处理）。
     *
     * 优先读最近一次保存的配置快照，没有时回退到当前版本目录内的配置。
     */
    private fun resolveSwitch(context: Context, version: String): String {
        // Double-checked locking: the volatile flag is tested outside the lock for speed and again
        // inside, so only one thread reads the stores; sessionSwitch is written before the flag,
        // so any reader that sees true also sees the value.
        if (sessionSwitchCaptured) {
            return sessionSwitch!!
        }
        synchronized(this) {
            if (sessionSwitchCaptured) {
                return sessionSwitch!!
            }
            val merged = OfflinePackageStore.readConfigInVersionDir(context, version)
            val latest = OfflineStateStore.readLatest(context)
            // 优先用 latest 快照；否则再用当前 version 子目录
            val raw = latest?.switch ?: merged?.switch
            // Example: a latest switch of " 1 " becomes "1" and selects offline; if neither
            // snapshot has a switch, "0" selects online.
            sessionSwitch = raw?.trim() ?: "0"
            sessionSwitchCaptured = true
        }
        return sessionSwitch!!
    }

    fun resolve(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return NetworkConfig.baseH5Url
        }
        val app = context.applicationContext
        val version = OfflinePackageStore.getActiveVersion(app) ?: return NetworkConfig.baseH5Url
        if (resolveSwitch(app, version) != SWITCH_OFFLINE) {
            return NetworkConfig.baseH5Url
        }
        val versionDir = OfflinePackagePaths.versionDir(app, version)
        val entry = OfflineZipLayout.resolveEntryFile(versionDir) ?: return NetworkConfig.baseH5Url
        val fileLoadPart = Uri.fromFile(entry).toString()
        if (fileLoadPart.isEmpty()) {
            return fileLoadPart
        }
        return fileLoadPart + OFFLINE_HOME_FRAGMENT
    }
}
