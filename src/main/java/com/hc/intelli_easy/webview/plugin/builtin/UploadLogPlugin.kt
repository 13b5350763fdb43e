/*
 * Handles upLogFileToServe by reading requestUrl, requestHeader.token, requestBody.logDate and
 * formDataName from the payload, then running LogUploader.upload in a coroutine on Dispatchers.IO.
 * The page is called back with a map of code 0 on success or 1 on failure plus a message.
 * handleAction returns true once the upload is launched, before it finishes. resolveUploadUrl
 * joins relative paths to NetworkConfig.baseApi.
 */
package com.hc.intelli_easy.webview.plugin.builtin

import com.google.gson.JsonObject
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.LogUploader
import com.hc.intelli_easy.webview.plugin.IJsBridgePlugin
import com.hc.intelli_easy.webview.plugin.PluginContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 将日志上传能力暴露为 JsBridge 插件，统一遵循插件规范。
 *
 * 插件命名：UploadLogPlugin —— 对应 upLogFileToServe 动作，负责日志上传。
 */
class UploadLogPlugin : IJsBridgePlugin {
    override val pluginId: String = "upload_log_plugin"

    override val handledActions: List<String> get() = listOf("upLogFileToServe")

    override fun handleAction(
        action: String,
        payload: JsonObject?,
        callbackName: String?,
        context: PluginContext
    ): Boolean {
        if (action != "upLogFileToServe") {
            return false
        }

        val appContext = context.applicationContext
        // Without an application context the action still counts as handled: a code 1 callback is
        // sent and true is returned.
        if (appContext == null) {
            context.callback(
                callbackName,
                mapOf("code" to 1, "message" to "上下文不可用")
            )
            return true
        }

        // An absent or non-primitive requestUrl becomes an empty string; token and logDate stay
        // null when absent.
        val requestUrlRaw = payload?.get("requestUrl")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            .orEmpty()

        // 去除反引号/引号包裹，并将相对路径拼接到 BaseApi。
        val requestUrl = resolveUploadUrl(requestUrlRaw)
        val token = payload
            ?.getAsJsonObject("requestHeader")
            ?.get("token")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
        val logDate = payload
            ?.getAsJsonObject("requestBody")
            ?.get("logDate")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
        // Falls back to "file" as the multipart field name when formDataName is missing or not a
        // primitive.
        val formDataName = payload?.get("formDataName")
            ?.takeIf { it.isJsonPrimitive }
            ?.asString
            ?: "file"

        // The callback is sent from this IO coroutine once LogUploader.upload returns its
        // (success, message) pair.
        CoroutineScope(Dispatchers.IO).launch {
            val (success, message) = LogUploader.upload(
                appContext,
                requestUrl,
                token,
                logDate,
                formDataName
            )
            context.callback(
                callbackName,
                mapOf(
                    "code" to if (success) 0 else 1,
                    "message" to message
                )
            )
        }
        return true
    }

    /**
     * Strips whitespace, then outer backticks or quotes, so "'log/up'" becomes log/up, gains a
     * leading slash and is appended to baseApi with trailing slashes removed. Empty input and
     * absolute http or https URLs are returned unchanged.
     */
    private fun resolveUploadUrl(rawInput: String): String {
        val trimmed = rawInput.trim().trim('`', '\'', '"')
        if (trimmed.isEmpty()) return trimmed
        val isAbsolute = trimmed.startsWith("http://") || trimmed.startsWith("https://")
        if (isAbsolute) return trimmed
        val base = NetworkConfig.baseApi.trimEnd('/')
        val path = if (trimmed.startsWith("/")) trimmed else "/$trimmed"
        return base + path
    }
}
