/*
 * Keeps one shared registry that holds a single WebView by weak reference and a map from each
 * injected JS interface name to the plugin id that injected it. bindWebView must run before
 * addJavascriptInterface, which returns false while no live WebView is bound. A name is recorded
 * only after the WebView accepts it, and removal frees the name even if the WebView is gone.
 * unbindWebView drops the WebView and forgets every name, but does not call
 * removeJavascriptInterface on the WebView.
 */
package com.hc.intelli_easy.webview.plugin

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * JavascriptInterface 注册表。
 *
 * 管理所有 JS Bridge 插件的 JavascriptInterface 注入，
 * 统一处理命名冲突检测和动态注册。
 *
 * 页面销毁时调用 [unbindWebView] 释放弱引用。
 */
class JsBridgeRegistry private constructor() {

    companion object {
        private const val TAG = "JsBridgeRegistry"

        @Volatile
        private var instance: JsBridgeRegistry? = null

        @JvmStatic
        fun getInstance(): JsBridgeRegistry {
            // The first check skips the lock once the instance exists. The second check, inside
            // the lock, stops two threads from each building one. @Volatile makes the write
            // visible to other threads.
            return instance ?: synchronized(this) {
                instance ?: JsBridgeRegistry().also { instance = it }
            }
        }
    }

    /**
     * 已注入的接口名 -> 注入者插件 ID
     */
    private val injectedInterfaces = ConcurrentHashMap<String, String>()

    /**
     * 当前绑定的 WebView（弱引用，避免内存泄漏）
     */
    private var webViewRef: WeakReference<WebView>? = null

    /**
     * 绑定当前 WebView
     */
    fun bindWebView(webView: WebView) {
        webViewRef = WeakReference(webView)
    }

    /**
     * 添加 JavascriptInterface（运行中动态注册）
     */
    @SuppressLint("JavascriptInterface")
    fun addJavascriptInterface(interfaceName: String, jsInterface: Any, pluginId: String): Boolean {
        val wv = webViewRef?.get()
        if (wv == null) {
            Log.w(TAG, "WebView not bound, cannot add interface '$interfaceName'")
            return false
        }

        // The first injector of a name keeps it. A second call with the same name gets false, even
        // from the same plugin.
        if (injectedInterfaces.containsKey(interfaceName)) {
            Log.w(TAG, "Interface '$interfaceName' already injected by plugin '${injectedInterfaces[interfaceName]}', skip")
            return false
        }

        return try {
            wv.addJavascriptInterface(jsInterface, interfaceName)
            // The map is written only after the WebView call returns, so an exception leaves no
            // entry and the name stays free.
            injectedInterfaces[interfaceName] = pluginId
            Log.i(TAG, "JS interface '$interfaceName' injected by plugin '$pluginId'")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to inject JS interface '$interfaceName'", e)
            false
        }
    }

    /**
     * 获取已注入的接口名列表
     */
    fun getInjectedInterfaceNames(): Set<String> {
        return injectedInterfaces.keys.toSet()
    }

    /**
     * 指定 WebView 是否是当前绑定的 WebView
     */
    fun isCurrentWebView(webView: WebView): Boolean =
        webViewRef?.get() === webView

    /**
     * 检查接口是否已注入
     */
    fun isInterfaceInjected(interfaceName: String): Boolean =
        injectedInterfaces.containsKey(interfaceName)

    /**
     * 移除指定插件的所有 JavascriptInterface
     */
    fun removeInterfacesByPlugin(pluginId: String) {
        // Matching names are copied into a list first, then removed one by one. A plugin with no
        // entries does nothing.
        val interfaceNames = injectedInterfaces.entries
            .filter { it.value == pluginId }
            .map { it.key }

        interfaceNames.forEach { name ->
            removeJavascriptInterface(name)
        }
    }

    /**
     * 移除指定的 JavascriptInterface
     */
    fun removeJavascriptInterface(interfaceName: String) {
        val wv = webViewRef?.get()
        if (wv != null) {
            try {
                wv.removeJavascriptInterface(interfaceName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove JS interface '$interfaceName'", e)
            }
        }
        // The entry is dropped whether the WebView was gone or its removal threw.
        injectedInterfaces.remove(interfaceName)
        Log.i(TAG, "JS interface '$interfaceName' removed")
    }

    /**
     * 解绑 WebView（页面销毁时调用，防止内存泄漏）
     */
    fun unbindWebView() {
        webViewRef?.clear()
        webViewRef = null
        injectedInterfaces.clear()
    }
}
