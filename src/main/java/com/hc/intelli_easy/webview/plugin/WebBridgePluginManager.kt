/*
 * Keeps one shared registry of bridge plugins and sends JS actions to them. Plugins are stored by
 * id, with a reverse index from action to plugin and a list of ids in registration order.
 * registerPlugin fills the action index, stores the plugin, passes its JS interface to the shared
 * JsBridgeRegistry and then calls onInitialized. dispatch looks the action up in the index and
 * calls that plugin's handleAction, while unregisterPlugin undoes each of these steps. When two
 * plugins claim the same action, the one registered last wins.
 */
package com.hc.intelli_easy.webview.plugin

import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * WebView 桥接插件管理器
 *
 * 负责管理所有 WebBridge 插件的生命周期和路由：
 * - 插件注册 / 注销
 * - Action 路由分发
 * - WebView 生命周期管理
 * - JS Interface 注入
 *
 */
class WebBridgePluginManager private constructor() {

    companion object {
        private const val TAG = "WebBridgePluginManager"

        @Volatile
        private var instance: WebBridgePluginManager? = null

        @JvmStatic
        fun getInstance(): WebBridgePluginManager {
            // Double-checked locking: the volatile field lets a caller skip the lock once the
            // instance is set, and the second check inside the lock stops two threads from each
            // creating one.
            return instance ?: synchronized(this) {
                instance ?: WebBridgePluginManager().also { instance = it }
            }
        }
    }

    // 当前活跃的 PluginContext
    @Volatile
    private var currentContext: PluginContext? = null

    // pluginId -> plugin
    private val plugins = ConcurrentHashMap<String, IJsBridgePlugin>()
    // action -> plugin（反向索引，加速路由）
    private val actionPluginMap = ConcurrentHashMap<String, IJsBridgePlugin>()
    // 按注册顺序存储 pluginId
    private val pluginOrder = CopyOnWriteArrayList<String>()

    // JS 接口注册
    private val jsBridgeRegistry: JsBridgeRegistry = JsBridgeRegistry.getInstance()

    /**
     * 绑定到当前 WebView
     */
    fun bindWebView(webView: WebView) {
        jsBridgeRegistry.bindWebView(webView)
    }

    /**
     * 释放所有插件和资源
     */
    fun destroyAll() {
        // The ids are copied first because each unregisterPlugin call removes its own id from
        // pluginOrder while the loop is running.
        val idsToRemove = pluginOrder.toList()
        for (id in idsToRemove) {
            unregisterPlugin(id)
        }
        unbindWebView()
        currentContext = null
        Log.i(TAG, "All plugins destroyed")
    }

    /**
     * 路由 action 分发
     *
     * @param action     action 名称
     * @param params     JSON 参数
     * @param callback   回调函数名
     * @param context    插件上下文
     * @return true 表示已处理，false 表示未找到处理插件
     */
    fun dispatch(action: String, params: JsonObject?, callback: String?, context: PluginContext): Boolean {
        // An empty action returns false, the same result as an action that no plugin handles.
        if (TextUtils.isEmpty(action)) return false

        val plugin = actionPluginMap[action]
        if (plugin == null) {
            return false
        }

        // Any exception from the plugin is logged and turned into false, so a caller cannot tell a
        // plugin that threw from one that declined the action.
        try {
            val handled = plugin.handleAction(action, params, callback, context)
            if (handled) {
                Log.d(TAG, "Action '$action' handled by plugin '${plugin.pluginId}'")
            }
            return handled
        } catch (e: Exception) {
            Log.e(TAG, "Plugin '${plugin.pluginId}' error handling action '$action'", e)
            return false
        }
    }

    /**
     * 获取所有已注册的插件
     */
    fun getAllPlugins(): Map<String, IJsBridgePlugin> {
        return plugins.toMap()
    }

    /**
     * 根据 pluginId 获取插件
     */
    fun getPlugin(pluginId: String): IJsBridgePlugin? {
        return plugins[pluginId]
    }

    /**
     * 获取 JsBridgeRegistry
     */
    fun getJsBridgeRegistry(): JsBridgeRegistry {
        return jsBridgeRegistry
    }

    /**
     * 检查是否有插件处理该 action
     */
    fun hasPluginForAction(action: String): Boolean {
        return actionPluginMap.containsKey(action)
    }

    /**
     * 检查是否为当前 WebView
     */
    fun isCurrentWebView(webView: WebView): Boolean {
        return jsBridgeRegistry.isCurrentWebView(webView)
    }

    /**
     * 检查插件是否已注册
     */
    fun isPluginRegistered(pluginId: String): Boolean {
        return plugins.containsKey(pluginId)
    }

    /**
     * 注册一个插件
     *
     * @param plugin  插件实现
     * @param context 插件上下文
     * @return true 注册成功
     */
    fun registerPlugin(plugin: IJsBridgePlugin, context: PluginContext): Boolean {
        // A duplicate id returns false before any map is touched, so the plugin that was
        // registered first stays in place.
        if (plugins.containsKey(plugin.pluginId)) {
            Log.w(TAG, "Plugin '${plugin.pluginId}' already registered, skipping")
            return false
        }

        // 先注册 action 映射
        val actions = plugin.handledActions
        // Example: plugin A maps "x", then B registers with "x". Dispatch now goes to B. If B
        // later unregisters, "x" is removed entirely and does not go back to A.
        for (action in actions) {
            if (TextUtils.isEmpty(action)) continue
            val previous = actionPluginMap.put(action, plugin)
            if (previous != null) {
                Log.w(TAG, "Action '$action' was handled by '${previous.pluginId}', now overridden by '${plugin.pluginId}'")
            }
        }

        // 注册插件
        plugins[plugin.pluginId] = plugin
        pluginOrder.add(plugin.pluginId)

        // 注册 JS 接口
        val jsInterface = plugin.getJavascriptInterface()
        val ifaceName = plugin.getJavascriptInterfaceName()
        // The interface is injected only when the object is non-null and the name is non-empty.
        // Otherwise the plugin works through dispatch alone.
        if (jsInterface != null && !ifaceName.isNullOrEmpty()) {
            jsBridgeRegistry.addJavascriptInterface(ifaceName, jsInterface, plugin.pluginId)
        }

        // 通知插件初始化完成
        try {
            // If onInitialized throws, the error is only logged. The plugin stays fully registered
            // and the method still returns true.
            plugin.onInitialized(context)
        } catch (e: Exception) {
            Log.e(TAG, "Plugin '${plugin.pluginId}' onInitialized failed", e)
        }

        Log.i(TAG, "Plugin '${plugin.pluginId}' v${plugin.version} registered, " +
                "actions=${actions}, jsInterface=${ifaceName}")

        return true
    }

    /**
     * 设置当前活跃的 PluginContext
     */
    fun setCurrentContext(context: PluginContext) {
        this.currentContext = context
    }

    /**
     * 解绑当前 WebView
     */
    fun unbindWebView() {
        jsBridgeRegistry.unbindWebView()
    }

    /**
     * 注销一个插件
     *
     * @param pluginId 插件 ID
     */
    fun unregisterPlugin(pluginId: String) {
        // An unknown id is logged and the method returns with no other effect.
        val plugin = plugins.remove(pluginId) ?: run {
            Log.w(TAG, "Plugin '$pluginId' not found, cannot unregister")
            return
        }

        // 移除 action 映射
        val handledActions = plugin.handledActions
        for (action in handledActions) {
            // 只有属于该插件的 action 才移除
            val current = actionPluginMap[action]
            // This ownership check keeps the mapping when a later plugin has taken over the
            // action, so unregistering A in the example above leaves B's "x" in place.
            if (current?.pluginId == pluginId) {
                actionPluginMap.remove(action)
            }
        }

        // 移除 JS 接口
        jsBridgeRegistry.removeInterfacesByPlugin(pluginId)

        // 通知插件销毁
        try {
            // onDestroyed runs after the plugin's actions and interfaces are removed, so the
            // plugin can no longer be reached. If it throws, pluginOrder is still cleaned up.
            plugin.onDestroyed()
        } catch (e: Exception) {
            Log.e(TAG, "Plugin '$pluginId' onDestroyed failed", e)
        }

        // 清理顺序
        pluginOrder.remove(pluginId)

        Log.i(TAG, "Plugin '$pluginId' unregistered")
    }
}
