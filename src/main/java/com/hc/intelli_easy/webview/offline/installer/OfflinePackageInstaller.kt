/*
 * Each check that fails logs, returns false and leaves active and next untouched. Exceptions from
 * a step propagate to the caller. Only a successful install writes the config beside the extracted
 * files, changes active or next and starts pruning of other versions. The zip is deleted in the
 * finally block whether the method returns or throws.
 */
package com.hc.intelli_easy.webview.offline.installer

import android.content.Context
import android.util.Log
import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback
import com.hc.intelli_easy.webview.offline.OfflinePackagePaths
import com.hc.intelli_easy.webview.offline.OfflinePackageStore
import com.hc.intelli_easy.webview.offline.OfflineZipExtractor
import com.hc.intelli_easy.webview.offline.OfflineZipLayout
import com.hc.intelli_easy.webview.offline.OfflineZipSignature
import java.io.File

/**
 * 安装下载好的离线包：校验签名 → 解压到版本目录 → 写入配置 → 立即设为 active，或记为 next（下次启动晋升）。
 */
object OfflinePackageInstaller {
    private const val TAG = "OfflinePackageInstaller"

    fun installFromDownloadedZip(
        appContext: Context,
        zipFile: File,
        data: OfflineConfigData,
        targetVersion: String,
        promoteImmediately: Boolean,
    ): Boolean {
        val app = appContext.applicationContext
        try {
            if (!OfflineZipSignature.verify(zipFile, data.sign)) {
                Log.e(TAG, "[离线流程] 签名校验失败 version=$targetVersion")
                return false
            }
            val targetDir = OfflinePackagePaths.versionDir(app, targetVersion)
            // Removes leftovers of an earlier attempt at the same version, so stale files cannot
            // mix with the new extraction.
            runCatching { targetDir.deleteRecursively() }
            // Extraction alone is not enough: hasUsablePackage must also accept the result.
            // Otherwise the half-installed directory is removed.
            if (!OfflineZipExtractor.unzipToDirectory(zipFile, targetDir) ||
                !OfflineZipLayout.hasUsablePackage(app, targetVersion)
            ) {
                Log.e(TAG, "[离线流程] 解压失败或缺少入口 version=$targetVersion")
                runCatching { targetDir.deleteRecursively() }
                return false
            }
            OfflinePackageStore.writeConfigToVersionDir(app, targetVersion, data)
            // Activating also clears any staged next version and drops the preference for the
            // online home.
            if (promoteImmediately) {
                OfflinePackageStore.setActiveVersion(app, targetVersion)
                OfflinePackageStore.setNextVersion(app, null)
                OfflineHomeOnlineFallback.clearPreferOnlineHome(app)
            } else {
                OfflinePackageStore.setNextVersion(app, targetVersion)
            }
            OfflinePackageStore.pruneAsync(app)
            Log.i(TAG, "[离线流程] 安装成功 version=$targetVersion promote=$promoteImmediately")
            return true
        } finally {
            // Runs on success, on failure and on exception alike.
            runCatching { zipFile.delete() }
        }
    }
}
