/*
 * Checks for a newer offline web package once the first frame is drawn and decides, from the
 * server's config, whether to prompt, download quietly or do nothing. startAfterFirstFrame reports
 * the local version, fetches the config on the IO dispatcher and compares versions. If the remote
 * version is newer, it saves the config as the latest snapshot and branches on the force and
 * switch flags. The quiet branch hands off to startSilentOfflineDownload, which downloads and
 * installs a zip and calls loadOnlineOnInstallFailure on the main thread if either step fails.
 * Both coroutines run in the activity's lifecycleScope, so destroying the activity cancels them.
 */
package com.hc.intelli_easy.webview.offline.sync

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.OfflineConfigRequest
import com.hc.intelli_easy.webview.offline.OfflineForcePromptStore
import com.hc.intelli_easy.webview.offline.OfflineStateStore
import com.hc.intelli_easy.webview.offline.OfflineVersionCompare
import com.hc.intelli_easy.webview.offline.OfflineVersionForApi
import com.hc.intelli_easy.webview.offline.download.OfflinePackageDownloader
import com.hc.intelli_easy.webview.offline.installer.OfflinePackageInstaller
import com.hc.intelli_easy.webview.offline.ui.OfflineUpdateDialog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object OfflineConfigSync {

    private const val TAG = "OfflineConfigSync"

    /**
     * @param onSyncFinishedForAds 在 **finally** 中回调：无论 offlineConfig 无需更新、不符合下载条件、协程异常等，**均在流程结束后**触发。
     */
    fun startAfterFirstFrame(
        activity: AppCompatActivity,
        reloadHome: () -> Unit,
        loadOnlineOnInstallFailure: () -> Unit,
        onSyncFinishedForAds: () -> Unit = {},
    ) {
        // Logs uncaught exceptions from the coroutine rather than letting them crash the app.
        // Request failures are caught separately below.
        val coroutineExceptionHandler = CoroutineExceptionHandler { _, t ->
            Log.w(TAG, "[离线流程] offlineConfig 协程异常", t)
        }
        activity.lifecycleScope.launch(coroutineExceptionHandler) {
            try {
                // The coroutine may start after the activity has begun finishing, so it exits
                // before any network work.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                val app = activity.applicationContext
                Log.i(TAG, "[离线流程] OfflineConfigSync 开始（首帧后）")
                val localVer = OfflineVersionForApi.resolve(app)
                val resp = try {
                    withContext(Dispatchers.IO) {
                        Log.i(TAG, "[离线流程] 请求 offlineConfig，本地上报 version=$localVer")
                        AppNetworkRepository().getOfflineConfig(OfflineConfigRequest(version = localVer))
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "[离线流程] offlineConfig 请求失败: ${e.message}", e)
                    return@launch
                }
                // Checked again because the activity can finish while the request is suspended on
                // IO.
                if (activity.isFinishing || activity.isDestroyed) return@launch
                val data = resp.data
                if (resp.code != 200 || data == null) {
                    Log.i(TAG, "[离线流程] offlineConfig 无有效 data：code=${resp.code} dataNull=${data == null}")
                    return@launch
                }

                // Both sides are trimmed, and a null remote version becomes an empty string. The
                // flow continues only when isStrictlyNewerThan(remote, local) returns true.
                val local = localVer.trim()
                val remote = data.version?.trim().orEmpty()
                if (!OfflineVersionCompare.isStrictlyNewerThan(remote, local)) {
                    Log.i(TAG, "[离线流程] 无需更新：remote=$remote local=$local")
                    return@launch
                }

                // The snapshot is saved before any prompt or download, so it is kept even if the
                // user declines or the download later fails.
                OfflineStateStore.saveLatest(app, data)
                Log.i(TAG, "[离线流程] 已写入 latest 快照 remote=$remote")

                // Flags count as set only for the exact trimmed text "1". For example, " 1 " is
                // true, while "true" or null is false.
                val forceFlag = data.forceUpdate?.trim() == "1"
                val switchFlag = data.switch?.trim() == "1"
                val hasUrl = !data.packageUrl.isNullOrBlank()
                Log.i(TAG, "[离线流程] 解析配置 force=$forceFlag switch=$switchFlag hasUrl=$hasUrl")

                if (forceFlag) {
                    val dismissed = OfflineForcePromptStore.getDismissedVersion(app)
                    // A recorded dismissed version skips the dialog when remote is not newer than
                    // it. If nothing was recorded, or remote is empty, the dialog is shown.
                    if (dismissed != null &&
                        remote.isNotEmpty() &&
                        !OfflineVersionCompare.isStrictlyNewerThan(remote, dismissed)
                    ) {
                        Log.i(TAG, "[离线流程] 强更已结案：remote=$remote dismissed=$dismissed，跳过弹窗")
                        return@launch
                    }
                    Log.i(TAG, "[离线流程] 强更弹窗 awaitUpdateFlow（showDownload=${switchFlag && hasUrl}）")
                    // The dialog offers a download only when the switch flag is set and a package
                    // URL exists. This call passes force = false.
                    val ok = OfflineUpdateDialog.awaitUpdateFlow(
                        activity = activity,
                        data = data,
                        targetVersion = remote,
                        force = false,
                        showDownload = switchFlag && hasUrl,
                        loadOnlineOnInstallFailure = loadOnlineOnInstallFailure,
                    )
                    Log.i(TAG, "[离线流程] 强更弹窗结束 ok=$ok")
                    // A false result ends the flow without reloading home or recording the
                    // version, so the prompt can appear again on a later launch.
                    if (!ok) return@launch
                    reloadHome()
                    // The version is recorded as dismissed when the switch flag is off, or when it
                    // is on and a URL exists. When the switch is on but no URL is given, nothing
                    // is recorded.
                    when {
                        !switchFlag -> {
                            OfflineForcePromptStore.setDismissedVersion(app, remote)
                        }
                        switchFlag && hasUrl -> {
                            OfflineForcePromptStore.setDismissedVersion(app, remote)
                        }
                    }
                } else if (switchFlag && hasUrl) {
                    Log.i(TAG, "[离线流程] 非强更：启动静默下载安装 remote=$remote")
                    startSilentOfflineDownload(activity, data, remote, loadOnlineOnInstallFailure)
                } else {
                    Log.i(TAG, "[离线流程] 非强更：未满足静默条件（switch=$switchFlag hasUrl=$hasUrl），不调下载")
                }
            } finally {
                // The callback is posted to the main thread and skipped if the activity is
                // finishing or destroyed.
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Log.i(TAG, "[离线流程] OfflineConfigSync 结束，触发 onSyncFinishedForAds")
                        onSyncFinishedForAds()
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher in its own coroutine, so the caller's finally block can run before
     * this download completes.
     */
    private fun startSilentOfflineDownload(
        activity: AppCompatActivity,
        data: OfflineConfigData,
        remoteVersion: String,
        loadOnlineOnInstallFailure: () -> Unit,
    ) {
        val app = activity.applicationContext
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // A blank or null URL exits silently without calling the failure callback.
            val url = data.packageUrl?.trim().orEmpty()
            if (url.isEmpty()) return@launch
            // The name combines the version with a random UUID, so repeated attempts for the same
            // version use separate files. For example, version "3" gives offline_sl_3_<uuid>.zip
            // in the cache directory.
            val zip = File(app.cacheDir, "offline_sl_${remoteVersion}_${UUID.randomUUID()}.zip")
            Log.i(TAG, "[离线流程] 静默下载开始 remote=$remoteVersion → ${zip.name}")
            runCatching { zip.delete() }
            // A thrown exception is treated like a false result, so both lead to the same
            // fallback.
            val ok = try {
                OfflinePackageDownloader.downloadToFile(url, zip, null)
            } catch (e: Exception) {
                Log.w(TAG, "[离线流程] 静默下载异常", e)
                false
            }
            // On download failure the partial zip is deleted, and the fallback runs on the main
            // thread only while the activity is alive.
            if (!ok) {
                Log.w(TAG, "[离线流程] 静默下载失败，降级线上首页 remote=$remoteVersion")
                runCatching { zip.delete() }
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        loadOnlineOnInstallFailure()
                    }
                }
                return@launch
            }
            Log.i(TAG, "[离线流程] 静默下载完成，开始安装 …")
            val installOk = try {
                // Passes promoteImmediately = false. The success log reports the package as staged
                // for promotion after a restart.
                OfflinePackageInstaller.installFromDownloadedZip(
                    appContext = app,
                    zipFile = zip,
                    data = data,
                    targetVersion = remoteVersion,
                    promoteImmediately = false,
                )
            } catch (e: Exception) {
                Log.w(TAG, "[离线流程] 静默安装异常", e)
                false
            }
            // A failed or throwing install triggers the same online fallback as a failed download.
            // This method does not delete the zip on the install path.
            if (installOk) {
                Log.i(TAG, "[离线流程] 静默安装成功 remote=$remoteVersion（next，重启后 promote）")
            } else {
                Log.w(TAG, "[离线流程] 静默安装失败，降级线上首页 remote=$remoteVersion")
                withContext(Dispatchers.Main) {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        loadOnlineOnInstallFailure()
                    }
                }
            }
        }
    }
}
