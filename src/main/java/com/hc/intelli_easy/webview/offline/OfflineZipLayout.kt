/*
 * Treats a version directory as usable only when dist/index.html exists there as a regular file.
 * hasUsablePackage maps a version to its directory via OfflinePackagePaths.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import java.io.File

object OfflineZipLayout {

    /** 版本目录内的关键入口文件（解压后应包含） */
    private const val ENTRY_DIST = "dist/index.html"

    fun hasUsablePackage(context: Context, version: String): Boolean {
        return resolveEntryFile(OfflinePackagePaths.versionDir(context, version)) != null
    }

    fun resolveEntryFile(versionDir: File): File? {
        val indexHtml = File(versionDir, ENTRY_DIST)
        return if (indexHtml.isFile) indexHtml else null
    }
}
