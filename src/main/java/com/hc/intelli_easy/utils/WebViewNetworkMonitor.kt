/*
 * Watches network connectivity for WebView pages and tells registered listeners when a network
 * becomes available. The first register call lazily subscribes one process-wide callback for
 * internet-capable networks. onAvailable copies the listener list under its lock and notifies each
 * listener, logging and swallowing any listener exception, while onLost only records the time of
 * the loss. isOnline queries the system's current capabilities on demand and feeds both the log
 * lines and logDiagnostics. Nothing here unregisters the system callback, so once registered it
 * stays for the life of the process.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.hc.intelli_easy.init.GlobalContext

/**
 * WebView 网络监测工具
 *
 * 职责：
 *  - 注册 ConnectivityManager.NetworkCallback，监听网络可用 / 断开
 *  - 对外提供 [isOnline] 同步查询
 *  - 对外提供 [register] / [unregister] 监听接口（OnNetworkRestoredListener）
 *  - 对外提供 [logDiagnostics]，输出环境诊断日志，便于事后定位
 *
 * 设计：
 *  - object 单例，进程级唯一实例
 *  - NetworkCallback 只注册一次，监听器保存在 List 集合中，重复注册只保留一份
 *  - 监听器在 NetworkCallback 所在线程回调（非主线程）
 */
object WebViewNetworkMonitor {

    private const val TAG = "WebViewNet"

    /** 网络状态监听器 */
    interface OnNetworkRestoredListener {
        /** 网络可用时回调 */
        fun onNetworkRestored()
    }

    /** 已注册的监听器 */
    private val listeners = mutableListOf<OnNetworkRestoredListener>()

    /** 标记 NetworkCallback 是否已注册，防止重复注册 */
    private var callbackRegistered = false

    /** 上一次断网时间，用于在恢复时计算离线时长（仅日志用） */
    private var lastLostAt: Long = 0L

    /**
     * Android can call onAvailable once for each matching network, so a listener may be notified
     * more than once, for example when Wi-Fi and mobile data both come up.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // -1 means no loss has been seen yet. lastLostAt is never reset, so a loss at 10000 ms
            // followed by availability at 12500 ms logs 2500.
            val offlineMs = if (lastLostAt > 0L) System.currentTimeMillis() - lastLostAt else -1L
            Log.i(TAG, "[Net] onAvailable network=$network offlineMs=$offlineMs listeners=${listenerCount()}")
            // 复制一份快照后再通知，避免回调中注册 / 注销引起并发修改
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach {
                try {
                    it.onNetworkRestored()
                } catch (e: Exception) {
                    Log.e(TAG, "[Net] notify listener failed", e)
                }
            }
        }

        // Listeners are not told about losses. Losing one network while another still works logs
        // onlineNow=true.
        override fun onLost(network: Network) {
            lastLostAt = System.currentTimeMillis()
            Log.w(TAG, "[Net] onLost network=$network onlineNow=${isOnline()}")
        }
    }

    private fun connectivityManager(): ConnectivityManager? {
        return GlobalContext.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * 确保 NetworkCallback 已注册（进程级单次注册）
     *
     * 只订阅带 NET_CAPABILITY_INTERNET 能力的网络。
     */
    @Synchronized
    private fun ensureCallbackRegistered() {
        if (callbackRegistered) return
        // With no ConnectivityManager the flag stays false, so the next register call tries again.
        val cm = connectivityManager() ?: return
        try {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(request, networkCallback)
            // The flag is set only after registration succeeds, so a thrown exception also leaves
            // it retryable.
            callbackRegistered = true
            Log.i(TAG, "[Net] NetworkCallback registered, onlineNow=${isOnline()}")
        } catch (e: Exception) {
            Log.e(TAG, "[Net] registerNetworkCallback failed", e)
        }
    }

    private fun listenerCount(): Int = synchronized(listeners) { listeners.size }

    /**
     * 判断当前 WebView 能否联网
     *
     * 判断标准：
     *  1. 必须有 INTERNET 能力
     *  2. Android 6 及以上还必须有 NET_CAPABILITY_VALIDATED
     *
     * 本方法不主动发探测请求，只查询系统当前的网络能力。
     */
    fun isOnline(): Boolean {
        val cm = connectivityManager() ?: return false
        // Below API 23 there is no activeNetwork, so the first entry of allNetworks is used
        // instead. An empty list gives a null network, and the result is false.
        val activeNetwork: Network? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.activeNetwork
        } else {
            cm.allNetworks.firstOrNull()
        }
        val capabilities: NetworkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // Android 6 及以上要求 VALIDATED；
        // Android 6 以下直接返回 INTERNET 结果
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A network that offers INTERNET but has not passed the system's validation check,
            // such as a captive-portal Wi-Fi, counts as offline here.
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            true
        }
    }

    /**
     * 输出当前环境诊断日志
     *
     * 包含：设备型号 / Android 版本 / WebView 版本 / 当前联网状态 / 事件原因
     */
    fun logDiagnostics(reason: String) {
        val model = "${Build.MANUFACTURER}/${Build.MODEL}"
        val sdk = Build.VERSION.SDK_INT
        val webViewVersion = resolveWebViewVersion()
        Log.w(TAG, "[Diag] reason=$reason device=$model sdk=$sdk webview=$webViewVersion online=${isOnline()}")
    }

    /** 读取当前系统 WebView 的版本号（API 26+ 走官方 API，否则或失败时走包查询兜底） */
    private fun resolveWebViewVersion(): String {
        // API 26+：直接走官方 API，返回 "包名/版本号"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // This call can return null, and that case falls through to the package lookup
                // below.
                val pkg = WebView.getCurrentWebViewPackage()
                if (pkg != null) {
                    return "${pkg.packageName}/${pkg.versionName}"
                }
            } catch (_: Exception) {
                // 失败走兜底分支
            }
        }
        // 低版本或上面未取到：查询常见包名
        val ctx = GlobalContext.getContext()
        // Candidates are tried in order, and the first installed package wins.
        val candidates = listOf("com.google.android.webview", "com.android.webview")
        for (pkg in candidates) {
            try {
                val info = ctx.packageManager.getPackageInfo(pkg, 0)
                return "$pkg/${info.versionName}"
            } catch (_: PackageManager.NameNotFoundException) {
                // 该包未安装，继续尝试下一个
            } catch (e: Exception) {
                Log.e(TAG, "[Diag] query webview package failed: $pkg", e)
            }
        }
        // Reached when neither candidate is installed or both lookups threw.
        return "unknown"
    }

    /** 注册监听（幂等：同一个监听器多次注册只存一份） */
    @Synchronized
    fun register(listener: OnNetworkRestoredListener) {
        // Both this method and register hold the object's monitor, and Kotlin monitors are
        // reentrant. The list has its own lock, so the callback thread's snapshot never waits on
        // this monitor.
        ensureCallbackRegistered()
        synchronized(listeners) {
            // The duplicate check uses equals, so listeners that are equal to each other are
            // stored once.
            if (!listeners.contains(listener)) listeners.add(listener)
        }
        Log.d(TAG, "[Net] register listener -> total=${listenerCount()}")
    }

    /** 注销监听 */
    @Synchronized
    fun unregister(listener: OnNetworkRestoredListener) {
        // Removing a listener that was never registered does nothing. The system callback stays
        // registered even when the list becomes empty.
        synchronized(listeners) { listeners.remove(listener) }
        Log.d(TAG, "[Net] unregister listener -> total=${listenerCount()}")
    }
}
