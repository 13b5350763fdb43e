/*
 * Downloads a voice file, reports each download status to the caller on the main thread, and opens
 * the system share sheet once a status carries code "0" and a file path. Status delivery and
 * sharing run in the same main-thread post, so the caller sees the finished status before the
 * chooser starts. Sharing turns the local path into a FileProvider content URI, picks a MIME type
 * from the file extension and grants read access to the receiving app. Failures while sharing are
 * only logged; the caller is not told.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.FileProvider

import com.hc.intelli_easy.webview.bean.DownloadAndShare

import java.io.File

/**
 * 语音文件分享工具类（处理下载并分享到其他App的逻辑）
 */
object ShareVoiceUtils {
    private const val TAG = "ShareVoiceUtils"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 分享状态回调接口（适配VoiceDownloadUtil的状态参数）
     */
    interface ShareVoiceCallback {
        /**
         * 分享状态回传
         * @param code 状态码（同VoiceDownloadUtil.VoiceDownloadStatus）
         * @param totalSize 总大小（字节）
         * @param currentSize 当前大小（字节）
         * @param filePath 文件本地路径（分享时传递，其他状态可为null）
         */
        fun onStatus(code: String, totalSize: String, currentSize: String, filePath: String?)
    }

    /**
     * 下载语音文件并分享到其他App
     * @param activity 上下文Activity（在Activity中调用，用于下载和分享）
     * @param fileId 接口返回的文件ID
     * @param url 文件下载地址
     * @param callback 状态回调（由调用方传入实现）
     * @return Boolean 是否触发下载流程（true=触发成功，false=触发异常）
     */
    fun downloadAndShare(
        activity: Activity,
        fileId: String,
        url: String,
        callback: ShareVoiceCallback?
    ): Boolean {
        try {
            // Only the application context goes to the downloader. The Activity is still captured
            // by the status callback and used later to start the chooser.
            val appContext = activity.applicationContext
            // 调用VoiceDownloadUtil的下载方法，处理状态回调
            VoiceDownloadUtil.downloadVoice(
                appContext,
                fileId,
                url,
                object : VoiceDownloadUtil.DownloadCallback {
                    override fun onDownloadStatus(status: VoiceDownloadUtil.VoiceDownloadStatus) {
                        // 切换到主线程处理回调（适配UI操作）
                        mainHandler.post {
                            // 1. 传递状态给调用方回调
                            callback?.onStatus(
                                code = status.code,
                                totalSize = status.totalSize,
                                currentSize = status.currentSize,
                                filePath = status.filePath
                            )
                            // 2. 下载完成（code 为 "0"）时分享到其他App
                            if (status.code == "0" && status.filePath != null) {
                                // This runs for every status with code "0" and a path, so a
                                // download that reports completion twice opens the chooser twice.
                                showSystemShareDialog(activity, status.filePath)
                            }

                            Log.d(TAG, "download status: code=${status.code}, totalSize=${status.totalSize}, currentSize=${status.currentSize}")
                        }
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "downloadAndShare failed", e)
            // 捕获异常时也触发错误回调
            mainHandler.post {
                callback?.onStatus(
                    code = "-1",
                    totalSize = "0",
                    currentSize = "0",
                    filePath = null // 错误时文件路径为null
                )
            }
            return false
        }
        // true only means the download started without throwing; it says nothing about whether the
        // download or the share succeeded.
        return true
    }

    /**
     * 分享已有的本地文件到其他App
     * @param activity 上下文Activity（用于启动分享）
     * @param filePath 文件本地路径（需确保文件存在且可读）
     */
    fun shareFile(activity: Activity, filePath: String) {
        showSystemShareDialog(activity, filePath)
    }

    /**
     * 展示系统分享弹窗（传递文件给其他App）
     * @param context 调用方的 Context（Activity）
     * @param filePath 文件绝对路径
     */
    private fun showSystemShareDialog(context: Context, filePath: String) {
        try {
            // 确保 context 是 Activity，否则直接返回
            val activity = context as? Activity ?: run {
                Log.e(TAG, "context is not Activity, cannot show share dialog")
                return
            }

            val appContext = activity.applicationContext

            // 1. 检查文件是否存在
            val file = File(filePath)
            // A missing file ends here with just a log line and no status sent to the caller.
            if (!file.exists()) {
                Log.e(TAG, "share file not exists: $filePath")
                return
            }

            // 2. 构建 FileProvider uri
            val uri: Uri = FileProvider.getUriForFile(
                appContext,
                "${appContext.packageName}.fileprovider",
                file
            )

            // 3. 获取 MimeType
            val mimeType = getMimeType(file.name)

            // 4. 创建分享 Intent
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // 5. 启动系统分享弹窗
            activity.startActivity(
                Intent.createChooser(shareIntent, "分享到")
            )

            Log.d(TAG, "share dialog shown, file=$filePath, mimeType=$mimeType")

        } catch (e: Exception) {
            // This catches, among others, the throw from getUriForFile when the package's
            // FileProvider authority or paths do not cover the file.
            Log.e(TAG, "showSystemShareDialog failed", e)
        }
    }

    /**
     * 通过文件后缀获取 MimeType
     */
    private fun getMimeType(fileName: String): String {
        // Takes the text after the last dot and lowercases it. For example, "Memo.MP3" gives "mp3"
        // and so "audio/mpeg", while a name with no dot gives "" and falls to
        // application/octet-stream.
        val ext = fileName.substringAfterLast(".", "")
            .lowercase()

        return when (ext) {
            "wav" -> "audio/wav"
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/aac"
            "amr" -> "audio/amr"
            "ogg" -> "audio/ogg"
            "mp4" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }

    /**
     * 重载下载分享方法（适配DownloadAndShare实体类）
     * @param activity 调用的Activity
     * @param downloadParam 下载请求实体（含id、url）
     * @param callback 状态回调
     */
    fun downloadAndShare(
        activity: Activity,
        downloadParam: DownloadAndShare,
        callback: ShareVoiceCallback?
    ): Boolean {
        // Only unpacks id and url from the request entity; the return value and callback behave as
        // in the main overload.
        return downloadAndShare(
            activity = activity,
            fileId = downloadParam.id,
            url = downloadParam.url,
            callback = callback
        )
    }
}
