/*
 * Derives the on-disk locations for offline packages under filesDir/offline_pkg: a _state
 * directory for the latest config snapshot, one directory per sanitized version, and asset paths
 * for the bundled package. stateDir creates its directory on each call, while rootDir and
 * versionDir do not.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import java.io.File

/**
 * 离线包落盘路径：`filesDir/offline_pkg/{version}/`
 */
object OfflinePackagePaths {

    private const val ROOT = "offline_pkg"
    private const val STATE = "_state"
    private const val LATEST_CONFIG = "latest_offline_config.json"

    const val CONFIG_FILENAME = "offline_config.json"

    const val STATE_DIR_NAME = STATE

    fun rootDir(context: Context): File = File(context.filesDir, ROOT)

    fun stateDir(context: Context): File =
        File(rootDir(context), STATE).apply { mkdirs() }

    /** 版本号中的非安全字符替换为 `_` 后作为目录名 */
    fun versionDir(context: Context, version: String): File {
        // Example: "1.2/3 beta" becomes "1.2_3_beta", so a version cannot add path separators.
        val safe = version.trim().replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(rootDir(context), safe)
    }

    /**
     * Compares canonical paths, which resolves ".." and symlinks; the appended separator stops a
     * sibling such as offline_pkg2 from matching offline_pkg.
     */
    fun isUnderOfflineRoot(root: File, candidate: File): Boolean {
        val canonicalRoot = root.canonicalFile
        val c = candidate.canonicalFile
        return c.path == canonicalRoot.path ||
            c.path.startsWith(canonicalRoot.path + File.separator)
    }

    fun latestConfigFile(context: Context): File =
        File(stateDir(context), LATEST_CONFIG)

    /** 内置离线包：所有离线相关资源统一放在 assets/offline/ 下
     *  - assets/offline/offline_config.json  内置配置快照
     *  - assets/offline/dist.zip             内置静态资源
     */
    const val ASSET_OFFLINE_DIR = "offline"
    const val ASSET_CONFIG = "$ASSET_OFFLINE_DIR/offline_config.json"
    const val ASSET_ZIP = "$ASSET_OFFLINE_DIR/dist.zip"
}
