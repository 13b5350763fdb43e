/*
 * Downloads voice files over HTTP into the app's external "voiceData" directory, resuming a
 * partial download from a temp file with a Range request. Each download runs as a lazily started
 * IO coroutine keyed by fileId; downloadJobs and cancelFlags hold that job and its cancel flag,
 * and the job's finally block removes both only if they still belong to it. Bytes go to
 * voice_<fileId>.tmp, which is renamed (or copied) to voice_<fileId><ext> when the download
 * finishes. Progress, failure and completion reach DownloadCallback from the IO coroutine, and the
 * network-loss toast is posted on the main thread.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.hc.intelli_easy.network.NetworkConfig
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object VoiceDownloadUtil {
    // 任务管理，支持多fileId
    private val downloadJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
    /**
     * Cancelling the Job does not interrupt a blocking stream read, so the copy loop checks this
     * flag after every read to stop promptly.
     */
    private val cancelFlags = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicBoolean>()

    /**
     * 下载状态结构体
     * code: "1"=下载中, "0"=完成, "-1"=失败
     * totalSize: 文件总大小（字节字符串）
     * currentSize: 已下载大小（字节字符串）
     * filePath: 下载完成后文件路径，失败为null
     */
    data class VoiceDownloadStatus(
        val code: String,
        val totalSize: String,
        val currentSize: String,
        val filePath: String? = null
    )

    private fun getOkHttpClient(): OkHttpClient = NetworkConfig.getBaseOkHttpClient()

    /**
     * 检查网络可用性
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Below API 23 the else branch returns from the whole function, so the capabilities check
        // only runs on M and later.
        val network = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.activeNetwork
        } else {
            // 兼容老版本
            val info = cm.activeNetworkInfo
            return info != null && info.isConnected
        }
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi, cellular or Ethernet transports count as available; a network offering none
        // of them yields false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * 根据url后缀返回合适的扩展名（支持.mp3/.pcm等）
     */
    private fun getExtensionFromUrl(url: String): String {
        return try {
            // 去除参数
            val queryIdx = url.indexOf("?")
            val cleanUrl = if (queryIdx > 0) url.substring(0, queryIdx) else url
            val idx = cleanUrl.lastIndexOf(".")
            if (idx > 0 && idx > cleanUrl.lastIndexOf("/")) {
                cleanUrl.substring(idx).lowercase(Locale.ROOT)
            } else {
                ".mp3" // 默认
            }
        } catch (e: Exception) {
            ".mp3"
        }
    }

    /**
     * 获取保存文件路径（外部存储/voiceData/voice_<fileId><ext>）
     */
    private fun getSaveFile(context: Context, fileId: String, url: String): File {
        val dir = File(context.getExternalFilesDir(null), "voiceData")
        if (!dir.exists()) dir.mkdirs()
        val ext = getExtensionFromUrl(url)
        // The extension is part of the name, so one fileId with URLs of different extensions maps
        // to different final files.
        return File(dir, "voice_${fileId}${ext}")
    }

    /**
     * 获取临时文件路径（外部存储/voiceData/voice_<fileId>.tmp）
     */
    private fun getTempFile(context: Context, fileId: String, url: String): File {
        val dir = File(context.getExternalFilesDir(null), "voiceData")
        if (!dir.exists()) dir.mkdirs()
        // The temp name has no extension, so resume data for a fileId is shared whatever the URL.
        return File(dir, "voice_${fileId}.tmp")
    }

    /**
     * 检查本地是否已下载（只查主文件）
     */
    fun getDownloadedFile(context: Context, fileId: String, url: String): File? {
        val file = getSaveFile(context, fileId, url)
        return if (file.exists()) file else null
    }

    /**
     * 获取已下载的临时文件大小（用于断点续传）
     */
    fun getDownloadedSize(context: Context, fileId: String, url: String): Long {
        val temp = getTempFile(context, fileId, url)
        return if (temp.exists()) temp.length() else 0L
    }

    /**
     * 是否已存在ResumeData（即有断点数据）
     */
    fun hasResumeData(context: Context, fileId: String, url: String): Boolean {
        val temp = getTempFile(context, fileId, url)
        // An empty temp file counts as no resume data, while getDownloadedSize reports 0 for it
        // and for a missing file alike.
        return temp.exists() && temp.length() > 0
    }

    /**
     * 删除ResumeData
     */
    fun deleteResumeData(context: Context, fileId: String, url: String) {
        val temp = getTempFile(context, fileId, url)
        temp.delete()
    }

    /**
     * 取消指定fileId的下载
     */
    fun cancelDownload(fileId: String) {
        // The flag is set before the Job is cancelled so the read loop exits at its next check.
        // Removing both entries right away lets a new downloadVoice for this fileId start at once;
        // the old job's two-argument removes will not touch the new entries.
        cancelFlags[fileId]?.set(true)
        downloadJobs[fileId]?.cancel()
        downloadJobs.remove(fileId)
        cancelFlags.remove(fileId)
    }

    /**
     * 取消全部下载
     */
    fun cancelAllDownloads() {
        // Keys are copied first because cancelDownload removes entries from the map while the loop
        // runs.
        for (fileId in downloadJobs.keys.toList()) {
            cancelDownload(fileId)
        }
    }

    /**
     * 下载语音文件（支持断点续传、并发多任务、网络检测）
     */
    fun downloadVoice(
        context: Context,
        fileId: String,
        url: String,
        callback: DownloadCallback?
    ) {
        // 如果已经在下载则不重复
        if (downloadJobs.containsKey(fileId)) return

        val cancelFlag = java.util.concurrent.atomic.AtomicBoolean(false)
        cancelFlags[fileId] = cancelFlag

        // LAZY start keeps the body from running until the job is stored in downloadJobs;
        // otherwise a quick failure could run finally first and leave a stale entry that blocks
        // later calls.
        val job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            var saveFile: File? = null
            var tempFile: File? = null
            var output: FileOutputStream? = null
            var input: InputStream? = null
            try {
                if (!isNetworkAvailable(context)) {
                    callback?.onDownloadStatus(
                        VoiceDownloadStatus("-1", "0", "0", null)
                    )
                    return@launch
                }

                saveFile = getSaveFile(context, fileId, url)
                tempFile = getTempFile(context, fileId, url)
                // The resume offset is the temp file's current length.
                var downloadedSize = if (tempFile.exists()) tempFile.length() else 0L
                var totalSize = 0L
                val client = getOkHttpClient()
                val okReqBuilder = Request.Builder().url(url).get()
                if (downloadedSize > 0) {
                    // With 4096 bytes already saved the header is "bytes=4096-".
                    okReqBuilder.header("Range", "bytes=$downloadedSize-")
                }
                val request = okReqBuilder.build()

                val response = client.newCall(request).execute()
                val isPartial = response.code == 206
                val body = response.body

                // OkHttp's isSuccessful covers every 2xx code, 206 included.
                if (!response.isSuccessful && !response.code.let { it == 206 }) {
                    response.close()
                    callback?.onDownloadStatus(
                        VoiceDownloadStatus("-1", "0", "0", null)
                    )
                    return@launch
                }
                if (body == null) {
                    response.close()
                    callback?.onDownloadStatus(
                        VoiceDownloadStatus("-1", "0", "0", null)
                    )
                    return@launch
                }

                // A server that ignores Range answers 200, so the offset resets and the temp file
                // is overwritten below. "bytes 4096-9999/10000" gives 10000; an unknown full
                // length makes contentLength -1, and that -1 then appears as totalSize.
                totalSize = if (isPartial) {
                    // 解析Content-Range
                    val contentRange = response.header("Content-Range")
                    parseTotalSizeFromContentRange(contentRange ?: "")
                } else {
                    downloadedSize = 0L // 全量下载重置
                    body.contentLength()
                }

                input = body.byteStream()
                // Appending happens only on a 206 response with a nonzero offset.
                output = if (isPartial && downloadedSize > 0) {
                    FileOutputStream(tempFile, true) // 追加
                } else {
                    FileOutputStream(tempFile, false) // 覆盖
                }

                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    // When cancelled, the chunk just read is not written, and the temp file stays
                    // for a later resume.
                    if (cancelFlag.get()) {
                        // 主动取消
                        callback?.onDownloadStatus(
                            VoiceDownloadStatus("-1", totalSize.toString(), downloadedSize.toString(), null)
                        )
                        return@launch
                    }
                    // 网络检测
                    if (!isNetworkAvailable(context)) {
                        // The toast needs an Activity context; with any other Context the status
                        // callback is still sent.
                        withContext(Dispatchers.Main) {
                            if (context is Activity) {
                                HcToast.showCenter(context, "网络异常，下载已中断")
                            }
                        }
                        callback?.onDownloadStatus(
                            VoiceDownloadStatus("-1", totalSize.toString(), downloadedSize.toString(), null)
                        )
                        return@launch
                    }
                    output.write(buffer, 0, bytesRead)
                    downloadedSize += bytesRead
                    // A progress status follows each chunk of up to 8192 bytes.
                    callback?.onDownloadStatus(
                        VoiceDownloadStatus("1", totalSize.toString(), downloadedSize.toString(), null)
                    )
                }
                // A cancel that lands after the last read ends the job with no rename and no final
                // callback.
                if (cancelFlag.get()) return@launch

                // 下载完成，关闭流
                output.flush()
                output.close()
                input.close()
                // 下载完成，重命名临时文件为主文件
                if (tempFile?.exists() == true) {
                    if (saveFile?.exists() == true) saveFile.delete()
                    // If renameTo fails, the content is copied over the final file and the temp
                    // file is deleted.
                    val renamed = tempFile.renameTo(saveFile)
                    if (!renamed && tempFile != null && saveFile != null) {
                        // 兼容某些系统rename失败
                        tempFile.copyTo(saveFile, overwrite = true)
                        tempFile.delete()
                    }
                }
                // Completion reports totalSize as both sizes, so an unknown length shows as "-1".
                callback?.onDownloadStatus(
                    VoiceDownloadStatus("0", totalSize.toString(), totalSize.toString(), saveFile?.absolutePath)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including the CancellationException thrown when a cancelled job
                // reaches withContext, lands here; the status carries the temp file's length, and
                // the file is kept for resuming.
                val temp = getTempFile(context, fileId, url)
                val downloadedSize = if (temp.exists()) temp.length() else 0L
                callback?.onDownloadStatus(
                    VoiceDownloadStatus("-1", "0", downloadedSize.toString(), null)
                )
            } finally {
                try {
                    input?.close()
                    output?.close()
                } catch (e: Exception) { e.printStackTrace() }
                // The two-argument remove drops the entry only if it still maps to this job,
                // leaving a newer job for the same fileId alone.
                coroutineContext[Job]?.let { downloadJobs.remove(fileId, it) }
                cancelFlags.remove(fileId, cancelFlag)
            }
        }
        downloadJobs[fileId] = job
        job.start()
    }

    /**
     * 解析Content-Range，返回总大小
     * @param header e.g. "bytes 12345-67890/1234567"
     */
    private fun parseTotalSizeFromContentRange(header: String): Long {
        // e.g. "bytes 12345-67890/1234567"
        return try {
            header.substringAfter("/").trim().toLong()
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * 判断指定fileId是否正在下载
     */
    fun isDownloading(fileId: String): Boolean = downloadJobs.containsKey(fileId)

    /**
     * 下载回调结构体
     */
    interface DownloadCallback {
        // Invoked on an IO dispatcher thread, so implementations must switch threads themselves
        // before touching UI.
        fun onDownloadStatus(status: VoiceDownloadStatus)
    }
}
