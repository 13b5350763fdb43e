/*
 * Handles the single downloadVideo action. It parses the params into DownloadVideo and shows a
 * loading overlay on the main thread, where cancelling stops all downloads. It then starts the
 * download and, on the main thread, forwards every status to the JS callback. It returns true once
 * the download is started. Exceptions thrown while parsing or starting send an error callback and
 * return false.
 */
package com.hc.intelli_easy.webview.plugin.builtin

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.VideoDownloadUtil
import com.hc.intelli_easy.webview.bean.DownloadVideo
import com.hc.intelli_easy.webview.bean.DownloadVideoStatus
import com.hc.intelli_easy.webview.plugin.IJsBridgePlugin
import com.hc.intelli_easy.webview.plugin.PluginContext

/**
 * 视频下载插件
 *
 * 负责处理 JS 端的视频下载请求（downloadVideo action）。
 * 包括：
 * - 显示 Loading 遮罩
 * - 执行异步下载
 * - Toast 提示保存结果
 * - 状态回调给 JS 端
 *
 */
class DownloadVideoPlugin : IJsBridgePlugin {

    companion object {
        private const val ACTION_DOWNLOAD_VIDEO = "downloadVideo"
    }

    override val pluginId: String = "download_video_plugin"

    override val handledActions: List<String>
        get() = listOf(ACTION_DOWNLOAD_VIDEO)

    override fun handleAction(action: String, params: JsonObject?, callback: String?, context: PluginContext): Boolean {
        // Returning false for another action or for null params lets the manager report the action
        // as unhandled.
        if (ACTION_DOWNLOAD_VIDEO != action || params == null) {
            return false
        }

        try {
            // If parsing yields null, the method returns false without any JS callback.
            val video = Gson().fromJson(params, DownloadVideo::class.java) ?: return false

            // A missing activity or application context also returns false silently. Only the
            // catch block calls callbackError.
            val activity = context.activity ?: return false
            val appContext = context.applicationContext ?: return false

            // 显示 Loading
            context.runOnMainThread {
                // Touching outside the overlay does not close it. Its cancel callback stops every
                // active download, not only this one.
                LoadingUtils.show(activity, cancelOnTouchOutside = false) {
                    // 取消回调
                    VideoDownloadUtil.cancelAllDownloads()
                }
            }

            VideoDownloadUtil.downloadVideo(appContext, video.url,
                object : VideoDownloadUtil.DownloadCallback {
                    override fun onDownloadStatus(status: DownloadVideoStatus) {
                        // The toast, the overlay dismissal and the JS callback all touch the UI or
                        // WebView, so they are posted to the main thread.
                        context.runOnMainThread {
                            // Status "1" shows the toast and dismisses loading; a failure
                            // ("-1") dismisses loading too. Every status is still forwarded to JS.
                            if ("1" == status.status) {
                                // 保存成功
                                HcToast.showCenter(activity, "保存成功")
                                LoadingUtils.dismiss()
                            } else if ("-1" == status.status) {
                                LoadingUtils.dismiss()
                            }
                            // 回调给 JS
                            context.callback(callback, status)
                        }
                    }
                })

        } catch (e: Exception) {
            // This catch only sees exceptions thrown before downloadVideo returns. Failures
            // reported later arrive through onDownloadStatus instead.
            Log.e("DownloadVideoPlugin", "downloadVideo failed", e)
            val message = e.message ?: "下载失败"
            context.callbackError(callback, message)
            return false
        }

        // True means the download was started, not that it finished.
        return true
    }
}
