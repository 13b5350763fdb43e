package com.hc.intelli_easy.webview.plugin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.google.gson.Gson
import com.hc.intelli_easy.webview.handleMessage.ActionListenerFragment
import java.lang.ref.WeakReference

/**
 * 插件运行上下文。
 *
 * 封装插件需要的所有依赖（Activity、WebView、回调器等），
 * 避免参数列表膨胀。
 *
 * 采用弱引用持有 Activity 和 WebView，避免生命周期泄漏。
 */
class PluginContext(
    activity: Activity,
    webView: WebView,
    val actionListener: ActionListenerFragment?,
    val pluginManager: WebBridgePluginManager
) {

    companion object {
        private const val TAG = "PluginContext"
    }

    /**
     * Both references are weak, so the getters below may return null once the page is collected.
     * Callers must check for null.
     */
    private val activityRef = WeakReference(activity)
    private val webViewRef = WeakReference(webView)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()

    val activity: Activity? get() = activityRef.get()
    val applicationContext: Context? get() = activityRef.get()?.applicationContext
    val webView: WebView? get() = webViewRef.get()

    // ───────── JS 回调工具方法 ─────────

    /**
     * 执行 JS 回调函数（自动序列化 data 为 JSON）
     *
     * fire-and-forget 模式：callbackName 为 null 或空时跳过回调
     *
     * @param callbackName JS 回调函数名
     * @param data         回调数据（将被序列化为 JSON，null 时传空字符串）
     */
    fun callback(callbackName: String?, data: Any?) {
        if (callbackName.isNullOrEmpty()) {
            Log.d(TAG, "callback skipped: callbackName is null or empty (fire-and-forget)")
            return
        }
        val json = data?.let { gson.toJson(it) } ?: ""
        // The JSON goes in as one single-quoted string argument, so the JS function gets text and
        // must parse it. For example, {"code":"0"} becomes cb('{\"code\":\"0\"}').
        evaluateJavascript("$callbackName('${escapeJsString(json)}')")
    }

    /**
     * 转义字符串，使其可作为 JS 单引号字符串字面量的内容
     */
    private fun escapeJsString(value: String): String {
        // Each character is escaped on its own, and backslash is mapped first in the table, so
        // existing backslashes cannot combine with added ones. U+2028 and U+2029 would end an
        // older JS string literal.
        val sb = StringBuilder(value.length + 16)
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '\'' -> sb.append("\\'")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    /**
     * 回调取消（code=2）
     *
     * @param callbackName JS 回调函数名
     * @param message      取消原因
     */
    fun callbackCancel(callbackName: String?, message: String = "用户取消") {
        // Codes are sent as the strings "0", "1" and "2", not as numbers.
        callback(callbackName, mapOf("code" to "2", "message" to message))
    }

    /**
     * 回调错误（code=1）
     *
     * @param callbackName JS 回调函数名
     * @param message      错误信息
     */
    fun callbackError(callbackName: String?, message: String) {
        callback(callbackName, mapOf("code" to "1", "message" to message))
    }

    /**
     * 回调原始字符串（不做 JSON 序列化）
     *
     * @param callbackName JS 回调函数名
     * @param rawString    原始字符串参数
     */
    fun callbackRaw(callbackName: String?, rawString: String) {
        // There is no JSON step, so abc arrives as 'abc' rather than as the quoted '"abc"' that
        // callback would send.
        if (callbackName.isNullOrEmpty()) return
        val script = "$callbackName('${escapeJsString(rawString)}')"
        evaluateJavascript(script)
    }

    /**
     * 回调成功（code=0）
     *
     * @param callbackName JS 回调函数名
     * @param data         回调数据（可选）
     */
    fun callbackSuccess(callbackName: String?, data: Any? = null) {
        callback(callbackName, mapOf("code" to "0", "data" to data))
    }

    /**
     * 在 WebView 上执行 JavaScript（封装主线程切换）
     *
     * @param script   要执行的 JS 代码
     * @param onResult 执行结果回调（可选）
     */
    fun evaluateJavascript(script: String, onResult: ((String) -> Unit)? = null) {
        val wv = webView
        if (wv == null) {
            Log.w(TAG, "evaluateJavascript failed: WebView is null")
            return
        }
        // WebView calls must run on the main thread. Calls from other threads are posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            wv.evaluateJavascript(script) { onResult?.invoke(it) }
        } else {
            mainHandler.post {
                // The weak reference is read again when the post runs, because the WebView may
                // have been collected in between. In that case the call does nothing.
                webView?.evaluateJavascript(script) { onResult?.invoke(it) }
            }
        }
    }

    /**
     * 检查 JS 回调是否有效（非空非空字符串）
     *
     * fire-and-forget 模式：callbackName 为 null 或空时不执行回调
     */
    fun hasCallback(callbackName: String?): Boolean {
        return !callbackName.isNullOrEmpty()
    }

    // ───────── 生命周期检查 ─────────

    /**
     * 页面是否仍然可用
     */
    fun isAvailable(): Boolean {
        val activity = activityRef.get() ?: return false
        // A finishing or destroyed Activity counts as unavailable even while its WebView is still
        // reachable.
        return !activity.isFinishing && !activity.isDestroyed && webView != null
    }

    /**
     * 在 UI 线程执行操作
     */
    fun runOnMainThread(runnable: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable()
        } else {
            mainHandler.post { runnable() }
        }
    }

    // ───────── 主动调用 JS 方法 ─────────

    /**
     * 主动发送消息到 JS 侧，调用 callJSMessage(data)。
     *
     * callJSMessage 协议格式（双层 data 嵌套）：
     * ```json
     * {"data": {"action": "xxx", "parameters": {...}}}
     * ```
     *
     * @param action     消息动作
     * @param parameters 消息参数（将被序列化为 JSON）
     */
    fun sendCallJSMessage(action: String, parameters: Map<String, Any>) {
        val data = mapOf("action" to action, "parameters" to parameters)
        // Unlike callback, the JSON is inlined as an object literal, not a quoted string. For
        // example, action "a" with empty parameters gives
        // callJSMessage({"data":{"action":"a","parameters":{}}}).
        val jsonData = "javascript:callJSMessage(${gson.toJson(mapOf("data" to data))})"
        evaluateJavascript(jsonData)
    }

}
