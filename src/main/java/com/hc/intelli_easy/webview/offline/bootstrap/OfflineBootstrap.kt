/*
 * Installs the web package bundled in the app's assets into a per-version directory, then decides
 * whether it becomes the active offline version. installBundledIfNeeded runs on the IO dispatcher
 * and reads offline/offline_config.json, using its trimmed version as the key. If that version
 * matches the recorded last bundled install and its directory is usable, only the activation step
 * runs. Otherwise offline/dist.zip is copied to the cache, checked against the config's sign,
 * unzipped into a fresh version directory, and the config and version are recorded. Both paths
 * then call applyBundledAsActiveIfAppropriate and OfflinePackageStore.prune, in that order, and
 * any failure before recording logs and returns early.
 */
package com.hc.intelli_easy.webview.offline.bootstrap

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback
import com.hc.intelli_easy.webview.offline.OfflinePackagePaths
import com.hc.intelli_easy.webview.offline.OfflinePackageStore
import com.hc.intelli_easy.webview.offline.OfflineStateStore
import com.hc.intelli_easy.webview.offline.OfflineVersionCompare
import com.hc.intelli_easy.webview.offline.OfflineZipExtractor
import com.hc.intelli_easy.webview.offline.OfflineZipLayout
import com.hc.intelli_easy.webview.offline.OfflineZipSignature
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 assets/offline 复制 zip，校验后解压到版本目录，并按条件设为 active。
 */
object OfflineBootstrap {
    private const val TAG = "OfflineBootstrap"


    /**
     * 内置包已 bootstrap 成功到对应版本目录后，再判断是否切为 active。
     */
    private fun applyBundledAsActiveIfAppropriate(
        context: Context,
        bundledVersion: String,
        bundledData: OfflineConfigData,
    ) {
        // This re-checks the directory so that a version whose layout is not usable can never
        // become active.
        if (!OfflineZipLayout.hasUsablePackage(context, bundledVersion)) {
            Log.i(
                TAG,
                "[离线流程] applyBundledAsActive: 目录不可用，跳过 bundled=$bundledVersion",
            )
            return
        }
        val store = OfflinePackageStore
        // A pending next version takes priority when the compare reports it as strictly newer. For
        // example, next 1.3.0 against bundled 1.2.0 returns here and leaves active untouched.
        val pendingNext = store.getNextVersion(context)
        if (pendingNext != null && OfflineVersionCompare.isStrictlyNewerThan(pendingNext, bundledVersion)) {
            Log.i(
                TAG,
                "[离线流程] applyBundledAsActive: 已有更新的 next=$pendingNext，不覆盖 active",
            )
            return
        }
        val currentActive = store.getActiveVersion(context)
        // The package switches only when bundled is strictly newer than active, so an equal
        // version returns here. With no active version at all, the bundled one is taken.
        if (currentActive != null && !OfflineVersionCompare.isStrictlyNewerThan(bundledVersion, currentActive)) {
            Log.i(
                TAG,
                "[离线流程] applyBundledAsActive: bundled 未大于 active=$currentActive，不切换",
            )
            return
        }
        Log.i(
            TAG,
            "[离线流程] applyBundledAsActive: setActive=$bundledVersion（原 active=$currentActive）",
        )
        store.setActiveVersion(context, bundledVersion)
        OfflineStateStore.saveLatest(context, bundledData)
        // Any next version still pending here is null or not strictly newer than the bundled one,
        // so it is dropped.
        store.setNextVersion(context, null)
        OfflineHomeOnlineFallback.clearPreferOnlineHome(context)
        Log.i(
            TAG,
            "[离线流程] applyBundledAsActive：内置包成为 active，清除线上降级偏好",
        )
    }

    /**
     * A missing asset or a parse error is logged and turned into null, which the caller treats as
     * no bundled package.
     */
    private fun readBundledConfig(context: Context): OfflineConfigData? {
        return try {
            context.assets.open("offline/offline_config.json").use { input ->
                Gson().fromJson(
                    InputStreamReader(input, Charsets.UTF_8),
                    OfflineConfigData::class.java,
                )
            }
        } catch (e: Exception) {
            Log.e("OfflineBootstrap", "readBundledConfig failed", e)
            null
        }
    }

    /**
     * The caller's context is swapped for the application context before any file or preference
     * work, and all work runs on Dispatchers.IO.
     */
    suspend fun installBundledIfNeeded(context: Context): Unit = withContext(Dispatchers.IO) {
        Log.i(TAG, "[离线流程] Splash 内置包 bootstrap 开始")
        val app = context.applicationContext
        val config = readBundledConfig(app) ?: run {
            Log.w(TAG, "Missing bundled offline_config.json")
            return@withContext
        }
        // A null or blank version becomes empty and stops the bootstrap before anything is
        // touched.
        val version = config.version?.trim().orEmpty()
        if (version.isEmpty()) {
            Log.w(TAG, "Bundled config has no version")
            return@withContext
        }
        val lastBundled = OfflinePackageStore.getLastBundledInstalledVersion(app)
        val targetDir: File = OfflinePackagePaths.versionDir(app, version)
        val dirReady = OfflineZipLayout.hasUsablePackage(app, version)
        Log.i(
            TAG,
            "[离线流程] 内置 bundled=$version lastBundledInstalled=$lastBundled alreadyUsable=$dirReady",
        )
        // 与上次「内置包 bootstrap」记录同一版本且目录可用：只重做 active 决策与清理，不拷贝 assets
        if (OfflineVersionCompare.sameVersion(version, lastBundled) && dirReady) {
            Log.i(
                TAG,
                "[离线流程] 与上次内置安装一致且目录可用，尝试晋升 active 并 prune",
            )
            applyBundledAsActiveIfAppropriate(app, version, config)
            OfflinePackageStore.prune(app)
            Log.i(TAG, "[离线流程] Splash 内置包 bootstrap 结束(fast-path)")
            return@withContext
        }
        Log.i(TAG, "[离线流程] 复制 assets zip → cache …")
        // The version is part of the temp name, and the file is removed on every exit after the
        // copy starts.
        val tmpZip = File(app.cacheDir, "offline_bootstrap_${version}.zip")
        runCatching {
            app.assets.open("offline/dist.zip").use { input ->
                tmpZip.outputStream().use { output -> input.copyTo(output) }
            }
        }.onFailure {
            Log.e(TAG, "Copy bundled zip failed", it)
            runCatching { tmpZip.delete() }
            // onFailure is inline, so this return leaves the whole withContext block, not just the
            // lambda.
            return@withContext
        }
        Log.i(TAG, "[离线流程] 校验内置 zip 签名 …")
        // The signature is checked before targetDir is wiped, so an existing installed copy
        // survives a bad zip.
        if (!OfflineZipSignature.verify(tmpZip, config.sign)) {
            Log.e(TAG, "Bundled zip signature verification failed")
            runCatching { tmpZip.delete() }
            return@withContext
        }
        Log.i(TAG, "[离线流程] 解压内置包 → ${targetDir.name} …")
        // The old directory is cleared first so that files from an earlier or partial extraction
        // do not mix with the new ones.
        runCatching { targetDir.deleteRecursively() }
        targetDir.mkdirs()
        if (!OfflineZipExtractor.unzipToDirectory(tmpZip, targetDir)) {
            Log.e(TAG, "Bundled unzip failed")
            runCatching { tmpZip.delete() }
            return@withContext
        }
        OfflinePackageStore.writeConfigToVersionDir(app, version, config)
        runCatching { tmpZip.delete() }
        // The version is recorded only after extraction and the config write succeed. A failed run
        // therefore leaves the record unchanged and the next launch retries the full install.
        OfflinePackageStore.setLastBundledInstalledVersion(app, version)
        Log.i(TAG, "[离线流程] 内置包解压成功，尝试设为 active …")
        applyBundledAsActiveIfAppropriate(app, version, config)
        // Prune runs after the activation decision, so it works against the updated active and
        // next versions.
        OfflinePackageStore.prune(app)
        Log.i(TAG, "[离线流程] Splash 内置包 bootstrap 结束(full-install)")
    }
}
