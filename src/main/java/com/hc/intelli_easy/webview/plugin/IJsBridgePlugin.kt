package com.hc.intelli_easy.webview.plugin

import com.google.gson.JsonObject

/**
 * JS Bridge 插件接口。
 *
 * 每个 JS 功能（图片选择、分享等）实现此接口，
 * 由 [WebBridgePluginManager] 统一管理生命周期和消息分发。
 */
interface IJsBridgePlugin {

    /**
     * 插件版本号
     */
    val version: String get() = "1.0.0"

    /**
     * 本插件处理的 action 列表
     */
    val handledActions: List<String>

    /**
     * 插件的 JavascriptInterface 单例（无需 JS 交互时返回 null）
     */
    fun getJavascriptInterface(): Any?
        = null

    /**
     * JavascriptInterface 在 JS 侧的暴露名称（null 表示不注入）
     */
    fun getJavascriptInterfaceName(): String?
        = null

    /**
     * 唯一插件标识，用于 JsBridgeRegistry 记录注入者和按插件移除
     */
    val pluginId: String

    /**
     * 插件初始化回调
     */
    fun onInitialized(context: PluginContext) {}

    /**
     * 处理 JS 消息。
     *
     * @param action     消息动作标识
     * @param parameters 消息参数（已解析为 JsonObject）
     * @param callbackName JS 回调函数名
     * @param context    插件上下文
     * @return true=消息已消费, false=交给下一个插件处理
     */
    fun handleAction(
        action: String,
        parameters: JsonObject?,
        callbackName: String?,
        context: PluginContext
    ): Boolean

    /**
     * 插件销毁时触发，用于释放资源
     */
    fun onDestroyed() {}
}
