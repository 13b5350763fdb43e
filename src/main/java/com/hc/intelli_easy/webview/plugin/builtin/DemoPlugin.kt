/*
 * A sample plugin that claims no dispatch actions and only exposes a JS interface named
 * DemoBridge. That interface returns the plugin's id and version as a JSON string and writes
 * messages to the log.
 */
package com.hc.intelli_easy.webview.plugin.builtin

import android.util.Log
import android.webkit.JavascriptInterface
import com.google.gson.JsonObject
import com.hc.intelli_easy.webview.plugin.IJsBridgePlugin
import com.hc.intelli_easy.webview.plugin.PluginContext

/**
 * 演示：新增能力只需实现 IJsBridgePlugin
 */
class DemoPlugin : IJsBridgePlugin {

    override val pluginId: String = "demo_plugin"

    /**
     * With an empty list, registerPlugin adds nothing to the action index, so dispatch never
     * reaches handleAction.
     */
    override val handledActions: List<String>
        get() = emptyList()

    override fun getJavascriptInterface(): Any {
        return DemoJsInterface()
    }
    
    override fun getJavascriptInterfaceName(): String {
        return "DemoBridge"
    }
    
    override fun onInitialized(context: PluginContext) {
        Log.i("DemoPlugin", "DemoPlugin initialized, JS interface 'DemoBridge' injected")
    }
    
    override fun handleAction(action: String, params: JsonObject?, callback: String?, context: PluginContext): Boolean {
        return false
    }
    
    /**
     * DemoJavaScriptInterface 示例
     */
    inner class DemoJsInterface {

        @JavascriptInterface
        fun getPluginInfo(): String {
            // The inner class reads the outer plugin's pluginId and version directly.
            return "{\"pluginId\":\"$pluginId\",\"version\":\"$version\"}"
        }

        @JavascriptInterface
        fun showToast(message: String) {
            // This method only writes the message to the log.
            Log.i("DemoPlugin", "showToast: $message")
        }
    }
}
