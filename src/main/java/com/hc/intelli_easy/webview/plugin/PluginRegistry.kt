/*
 * Builds the handler objects for a WebView page and registers the bridge plugins on the shared
 * WebBridgePluginManager. createHandlerBundle runs first, because registerAll takes its result.
 * registerAll resets the manager, binds the new WebView and sets one PluginContext as current. It
 * then registers five plugins with that same context in a fixed order and counts how many the
 * manager accepted.
 */
package com.hc.intelli_easy.webview.plugin

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import com.hc.intelli_easy.webview.handleMessage.ActionListenerFragment
import com.hc.intelli_easy.webview.handler.FileUploadByH5Handler
import com.hc.intelli_easy.webview.handler.FileUploadHandler
import com.hc.intelli_easy.webview.handler.ImageHandler
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.handler.VoiceHandler
import com.hc.intelli_easy.webview.plugin.builtin.DemoPlugin
import com.hc.intelli_easy.webview.plugin.builtin.DownloadVideoPlugin
import com.hc.intelli_easy.webview.plugin.builtin.ImageChoosePlugin
import com.hc.intelli_easy.webview.plugin.builtin.SharePlugin
import com.hc.intelli_easy.webview.plugin.builtin.UploadLogPlugin
import com.hc.intelli_easy.webview.widget.MyBridgeWebView

/**
 * 插件注册表。
 *
 * 集中声明所有 JS Bridge 插件，调用一次完成注册。
 * 新增插件时只需在此文件中添加注册代码。
 */
object PluginRegistry {

    private const val TAG = "PluginRegistry"

    /**
     * 注册单个插件。
     */
    private fun register(plugin: IJsBridgePlugin, context: PluginContext): Int {
        // Turns the manager's Boolean into 1 or 0 so registerAll can sum the results. For example,
        // three accepted and two refused gives 3.
        return if (context.pluginManager.registerPlugin(plugin, context)) 1 else 0
    }

    /**
     * 创建所有 Handler 并绑定到 WebView
     *
     * @return Handler 集合，插件注册时需要使用
     */
    fun createHandlerBundle(
        activity: Activity,
        webView: MyBridgeWebView
    ): HandlerBundle {
        val permissionHandler = PermissionHandler(activity)
        // FileUploadHandler and FileUploadByH5Handler are used as values without a constructor
        // call, so each bundle holds the same single object.
        val fileUploadHandler = FileUploadHandler
        val fileUploadByH5Handler = FileUploadByH5Handler
        val voiceHandler = VoiceHandler(activity, webView)
        // init runs once here, before the handler goes into the bundle.
        voiceHandler.init()
        val imageHandler = ImageHandler(activity, webView)
        return HandlerBundle(
            permissionHandler = permissionHandler,
            fileUploadHandler = fileUploadHandler,
            fileUploadByH5Handler = fileUploadByH5Handler,
            voiceHandler = voiceHandler,
            imageHandler = imageHandler
        )
    }

    /**
     * 注册所有 JS Bridge 插件到 WebBridgePluginManager。
     *
     * 流程：
     * 1. 清理旧实例
     * 2. 绑定新的 WebView
     * 3. 创建 PluginContext 并注册插件
     *
     * @return 成功注册的插件数量
     */
    fun registerAll(
        activity: Activity,
        webView: WebView,
        actionListener: ActionListenerFragment?,
        handlers: HandlerBundle
    ): Int {
        // The order matters. destroyAll clears plugins from an earlier page, then the new WebView
        // is bound, then the new context is made current, and only after that are plugins
        // registered.
        val pluginManager = WebBridgePluginManager.getInstance()

        // 清理旧实例
        pluginManager.destroyAll()

        // 绑定新 WebView
        pluginManager.bindWebView(webView)

        // 创建上下文并设为当前上下文
        val pluginContext = PluginContext(activity, webView, actionListener, pluginManager)
        pluginManager.setCurrentContext(pluginContext)

        var registered = 0

        // ImageChoosePlugin is the only plugin here that receives handlers from the bundle: the
        // permission handler and both upload handlers.
        registered += register(
            ImageChoosePlugin(
                permissionHandler = handlers.permissionHandler,
                fileUploadHandler = handlers.fileUploadHandler,
                fileUploadByH5Handler = handlers.fileUploadByH5Handler
            ), pluginContext)

        // The other four plugins take no handlers. Each is a new instance per call, and all share
        // pluginContext.
        registered += register(SharePlugin(), pluginContext)

        registered += register(DownloadVideoPlugin(), pluginContext)

        registered += register(UploadLogPlugin(), pluginContext)

        registered += register(DemoPlugin(), pluginContext)

        Log.i(TAG, "Plugin registration complete: $registered plugins registered")
        // The result is 0 to 5. It is below 5 when the manager refused one or more plugins.
        return registered
    }

    /**
     * Handler 集合，将多个 Handler 实例打包传递
     *
     * 新增 Handler 时只需在此数据类中添加字段，并在 [createHandlerBundle] 中实例化即可，
     * [registerAll] 的参数不需要再变化。
     */
    data class HandlerBundle(
        val permissionHandler: PermissionHandler,
        val fileUploadHandler: FileUploadHandler,
        val fileUploadByH5Handler: FileUploadByH5Handler,
        val voiceHandler: VoiceHandler,
        val imageHandler: ImageHandler
    )
}
