/*
 * Serves two share actions from the page. shareLink parses a ShareLink and opens the system
 * chooser with a plain-text ACTION_SEND, sending no callback. generalShareWithPlatforms parses
 * ShareVideoParams, shows DialogUtils' share dialog on the main thread and calls back with the
 * selected platform wrapped in BackBleData. Both return false when the payload, the parsed object
 * or the activity is missing.
 */
package com.hc.intelli_easy.webview.plugin.builtin

import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.webview.bean.BackBleData
import com.hc.intelli_easy.webview.bean.ShareLink
import com.hc.intelli_easy.webview.bean.ShareVideoParams
import com.hc.intelli_easy.webview.plugin.IJsBridgePlugin
import com.hc.intelli_easy.webview.plugin.PluginContext

/**
 * 插件命名：SharePlugin —— 处理分享链接与多平台分享动作，并将分享结果回调给 WebView。
 */
class SharePlugin : IJsBridgePlugin {
    override val pluginId: String = "share_plugin"

    override val handledActions: List<String> get() = listOf(
        "shareLink",
        "generalShareWithPlatforms"
    )

    override fun handleAction(
        action: String,
        payload: JsonObject?,
        callbackName: String?,
        context: PluginContext
    ): Boolean {
        return when (action) {
            "shareLink" -> handleShareLink(payload, context)
            "generalShareWithPlatforms" -> handleGeneralShare(payload, callbackName, context)
            else -> false
        }
    }

    private fun handleShareLink(payload: JsonObject?, context: PluginContext): Boolean {
        if (payload == null) {
            return false
        }
        return try {
            // fromJson returns null for a JSON null payload, which is treated as not handled.
            val shareLink = Gson().fromJson(payload, ShareLink::class.java) ?: return false
            val activity = context.activity ?: return false
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TITLE, shareLink.title)
                // Text and url are joined by a newline, so text "Hi" and url "u" give "Hi\nu"; a
                // null field prints as "null" through the string template.
                putExtra(Intent.EXTRA_TEXT, "${shareLink.text}\n${shareLink.url}")
            }
            val shareIntent = Intent.createChooser(sendIntent, "分享到")
            activity.startActivity(shareIntent)
            true
        } catch (e: Exception) {
            // Failures here are only logged; unlike the general share path, the page receives no
            // error callback.
            Log.e("SharePlugin", "shareLink failed", e)
            false
        }
    }


    private fun handleGeneralShare(payload: JsonObject?, callbackName: String?, context: PluginContext): Boolean {
        if (payload == null) {
            return false
        }
        return try {
            val shareVideoParams = Gson().fromJson(payload, ShareVideoParams::class.java) ?: return false
            val activity = context.activity ?: return false
            // The dialog is shown through runOnMainThread, so true can be returned before it
            // appears; the page hears back only when the dialog reports a platform.
            context.runOnMainThread {
                DialogUtils.showShareDialog(activity, shareVideoParams) { platform ->
                    context.callback(callbackName, BackBleData(platform))
                }
            }
            true
        } catch (e: Exception) {
            Log.e("SharePlugin", "generalShareWithPlatforms failed", e)
            // A parse failure is sent to the page with e.message or the fallback text.
            context.callbackError(callbackName, e.message ?: "分享失败")
            false
        }
    }

}
