/*
 * Tracks which offline package version is active, which is staged as next, and which was last
 * installed from bundled assets, all in a private SharedPreferences file. promoteNextIfReady moves
 * next into active only when OfflineZipLayout reports its directory usable. It then clears the
 * online-home fallback preference and starts a background prune. prune deletes version directories
 * under the offline root that none of those three preferences keep, plus stray .part and .tmp
 * files, and always skips the state directory. Per-version offline_config.json files are read and
 * written with Gson.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.FileReader
import java.io.FileWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * active / next 版本与内部目录清理（next 不删、active 不删、bundled 标记版本目录保留）。
 */
object OfflinePackageStore {

    private const val TAG = "OfflinePackageStore"
    private const val PREF = "offline_pkg_store"
    private const val K_ACTIVE = "active_version"
    private const val K_NEXT = "next_version"
    private const val K_LAST_BUNDLED = "last_bundled_assets_version"

    /**
     * SupervisorJob stops one failed prune from cancelling later prunes launched in this scope;
     * the work runs on the IO dispatcher.
     */
    private val pruneScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A blank stored string is treated as absent, so callers get either null or a non-blank
     * version.
     */
    fun getActiveVersion(context: Context): String? =
        prefs(context).getString(K_ACTIVE, null)?.takeIf { it.isNotBlank() }

    /**
     * Null or blank removes the key rather than storing an empty string; apply() writes the change
     * asynchronously.
     */
    fun setActiveVersion(context: Context, version: String?) {
        prefs(context).edit().apply {
            if (version.isNullOrBlank()) remove(K_ACTIVE) else putString(K_ACTIVE, version)
        }.apply()
    }

    fun getNextVersion(context: Context): String? =
        prefs(context).getString(K_NEXT, null)?.takeIf { it.isNotBlank() }

    fun setNextVersion(context: Context, version: String?) {
        prefs(context).edit().apply {
            if (version.isNullOrBlank()) remove(K_NEXT) else putString(K_NEXT, version)
        }.apply()
    }

    /** 最近一次记录的内置缺省包安装版本。 */
    fun getLastBundledInstalledVersion(context: Context): String? =
        prefs(context).getString(K_LAST_BUNDLED, null)

    /**
     * Stored exactly as given, without the blank check used for active and next; prune filters
     * blanks out itself.
     */
    fun setLastBundledInstalledVersion(context: Context, version: String) {
        prefs(context).edit().putString(K_LAST_BUNDLED, version).apply()
    }

    /** next 存在且目录可用时，晋升为 active 并清空 next */
    fun promoteNextIfReady(context: Context) {
        val nv = getNextVersion(context)
        if (nv == null) {
            Log.d(TAG, "[离线流程] promoteNextIfReady: 无 next，跳过")
            return
        }
        // Checked before any write, so an unusable next stays staged, active is untouched, and a
        // later call can retry.
        if (!OfflineZipLayout.hasUsablePackage(context, nv)) {
            Log.i(
                TAG,
                "[离线流程] promoteNextIfReady: next=$nv 目录不可用，跳过晋升",
            )
            return
        }
        Log.i(TAG, "[离线流程] promoteNextIfReady: next=$nv → active")
        // Active is written before next is cleared, and the online-home preference is cleared only
        // after a successful swap.
        setActiveVersion(context, nv)
        setNextVersion(context, null)
        OfflineHomeOnlineFallback.clearPreferOnlineHome(context.applicationContext)
        Log.i(TAG, "[离线流程] promoteNextIfReady：新包已晋升为 active，清除线上降级偏好")
        // After the swap the previous active version is no longer in the keep set, so its
        // directory is deleted unless it equals the last bundled version.
        pruneAsync(context)
    }

    /**
     * 删除 root 下除「状态目录、active、next、最近一次内置安装标记版本目录」外的版本目录及 *.part / *.tmp
     */
    suspend fun prune(context: Context) = withContext(Dispatchers.IO) {
        val root = OfflinePackagePaths.rootDir(context)
        if (!root.isDirectory) {
            return@withContext
        }
        // Example: active "12", next null, bundled "10" keeps the directories named by versionDir
        // for 12 and 10. Comparing on versionDir(...).name matches the names used on disk.
        val keepVersions = setOf(
            getActiveVersion(context),
            getNextVersion(context),
            getLastBundledInstalledVersion(context),
        ).filterNotNull().filter { it.isNotBlank() }
            .map { OfflinePackagePaths.versionDir(context, it).name }.toSet()
        // The canonical path catches the state directory even when it is reached through another
        // path form; the literal "_state" name is also skipped.
        val stateDir = OfflinePackagePaths.stateDir(context).canonicalFile
        root.listFiles()?.forEach { child ->
            if (child.isDirectory) {
                if (child.name == "_state") return@forEach
                if (child.canonicalFile == stateDir) return@forEach
                if (child.name in keepVersions) {
                    return@forEach
                }
                // A directory is deleted only if it passes the isUnderOfflineRoot check;
                // deleteRecursivelySafe repeats that check.
                if (OfflinePackagePaths.isUnderOfflineRoot(root, child)) {
                    deleteRecursivelySafe(root, child)
                }
                return@forEach
            }
            // Plain files with other suffixes are left alone, and a failed delete is ignored.
            if (child.name.endsWith(".part") || child.name.endsWith(".tmp")) {
                runCatching { child.delete() }
            }
        }
    }

    /**
     * Passes the application context so the coroutine keeps no Activity alive. Nothing waits for
     * the result.
     */
    fun pruneAsync(context: Context) {
        val app = context.applicationContext
        pruneScope.launch {
            prune(app)
        }
    }

    private fun deleteRecursivelySafe(root: java.io.File, dir: java.io.File) {
        if (!OfflinePackagePaths.isUnderOfflineRoot(root, dir)) return
        runCatching { dir.deleteRecursively() }
    }

    /**
     * Returns null when the file is missing or when reading or parsing throws.
     */
    fun readConfigInVersionDir(context: Context, version: String): OfflineConfigData? {
        val f = java.io.File(OfflinePackagePaths.versionDir(context, version), "offline_config.json")
        if (!f.isFile) return null
        return try {
            FileReader(f).use { r -> Gson().fromJson(r, OfflineConfigData::class.java) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Creates the version directory if needed. Write exceptions are not caught and reach the
     * caller.
     */
    fun writeConfigToVersionDir(context: Context, version: String, data: OfflineConfigData) {
        val dir = OfflinePackagePaths.versionDir(context, version)
        dir.mkdirs()
        val f = java.io.File(dir, "offline_config.json")
        FileWriter(f).use { w -> Gson().toJson(data, w) }
    }
}
