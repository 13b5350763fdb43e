/*
 * Blocks the calling thread while OkHttp streams a GET body straight into the file. It returns
 * true only after the whole body has been copied.
 */
package com.hc.intelli_easy.webview.offline.download

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * 下载离线包 zip 到指定文件；onProgress 回调 0..100（服务端给出长度时）。失败时删除残留文件并返回 false。
 */
object OfflinePackageDownloader {
    private const val TAG = "OfflinePackageDownloader"
    private val client by lazy { OkHttpClient() }

    fun downloadToFile(url: String, file: File, onProgress: ((Int) -> Unit)?): Boolean {
        return try {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body
                // A non-success status or a missing body returns false before the file is opened,
                // so nothing is written or deleted.
                if (!resp.isSuccessful || body == null) return false
                val total = body.contentLength()
                var done = 0L
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // The percentage is computed in Long, so large sizes do not overflow.
                            // For example, 30 000 of 120 000 bytes gives 25. contentLength is -1
                            // when the length is unknown, and then no progress is reported.
                            if (total > 0) onProgress?.invoke((done * 100 / total).toInt())
                        }
                    }
                }
                true
            }
        } catch (e: Exception) {
            Log.w(TAG, "[离线流程] 下载失败 $url", e)
            // An exception during the request or the copy removes the partial file.
            runCatching { file.delete() }
            false
        }
    }
}
