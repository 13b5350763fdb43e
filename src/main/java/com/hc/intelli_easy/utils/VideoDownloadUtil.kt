/*
 * Downloads a video URL with OkHttp on an IO coroutine into app-specific external storage, reports
 * progress through a callback, and on success copies the file into the shared Movies collection.
 * Running downloads are keyed by URL in two concurrent maps, one holding the Job and one holding a
 * cancel flag. downloadVideo fills both maps before the coroutine body runs, cancelDownload sets
 * the flag and cancels the job, and the coroutine's finally block removes only its own entries.
 * Each status passes a total, a byte count so far and a code: "-1" on the failure and cancel
 * paths, "0" per written chunk, "1" with the path on success.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.webview.bean.DownloadVideoStatus
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object VideoDownloadUtil {
    interface DownloadCallback {
        fun onDownloadStatus(status: DownloadVideoStatus)
    }

    /**
     * A key stays here from the moment the job is created until the job finishes or is cancelled,
     * so both duplicate rejection and isDownloading depend on it.
     */
    private val downloadJobs = ConcurrentHashMap<String, Job>()
    /**
     * Checked once per buffer in the copy loop, so a cancel stops the download between reads even
     * while the coroutine is inside blocking stream code.
     */
    private val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()

    data class DownloadTask(
        val videoUrl: String,
        val callback: DownloadCallback?,
        val context: Context
    )

    private fun getOkHttpClient(): OkHttpClient = NetworkConfig.baseOkHttpClient

    private fun generateFileName(videoUrl: String): String {
        val timestamp = System.currentTimeMillis()
        val lastSegment = Uri.parse(videoUrl).lastPathSegment ?: ""
        val extension = if (lastSegment.contains(".")) {
            lastSegment.substring(lastSegment.lastIndexOf("."))
        } else {
            ".mp4"
        }
        return "video_$timestamp$extension"
    }

    /**
     * Returns the raw byte count as a decimal string. When OkHttp does not know the length it
     * reports -1, so the size string is "-1".
     */
    private fun formatFileSize(size: Long): String = size.toString()

    private fun createSaveFile(context: Context, fileName: String): File {
        val saveDir = File(context.getExternalFilesDir(null), "shareData")
        if (!saveDir.exists()) {
            saveDir.mkdirs()
        }
        return File(saveDir, fileName)
    }

    /**
     * Below Android Q the file is copied into public Movies/IntelliEasy and a media-scan broadcast
     * is sent. From Q on, a MediaStore row is inserted and the bytes are streamed into it.
     * Exceptions are only printed, so the caller still reports success.
     */
    private fun saveVideoToGallery(context: Context, file: File, fileName: String) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val destDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "IntelliEasy")
                if (!destDir.exists()) destDir.mkdirs()
                val destFile = File(destDir, fileName)
                file.copyTo(destFile, overwrite = true)
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)))
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/IntelliEasy")
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                uri?.let {
                    resolver.openOutputStream(it)?.use { output ->
                        FileInputStream(file).use { input -> input.copyTo(output) }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On M and above this tests only whether the active network has a Wi-Fi, cellular or Ethernet
     * transport, not whether it actually reaches the internet.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        } else {
            @Suppress("DEPRECATION")
            connectivityManager.activeNetworkInfo
                ?.isConnected == true
        }
    }

    /**
     * The flag is set before the job is cancelled so the copy loop sees it at its next check. Both
     * entries are removed at once, so the same URL can be started again before the old coroutine
     * finishes.
     */
    fun cancelDownload(videoUrl: String) {
        cancelFlags[videoUrl]?.set(true)
        downloadJobs[videoUrl]?.cancel()
        downloadJobs.remove(videoUrl)
        cancelFlags.remove(videoUrl)
    }

    fun cancelAllDownloads() {
        // ConcurrentHashMap key iteration tolerates the removals that cancelDownload makes during
        // the loop.
        downloadJobs.keys.forEach { cancelDownload(it) }
    }

    /**
     * A URL that is already downloading is ignored silently, with no callback.
     */
    fun downloadVideo(context: Context, videoUrl: String, callback: DownloadCallback?) {
        if (downloadJobs.containsKey(videoUrl)) {
            return
        }
        val cancelFlag = AtomicBoolean(false)
        cancelFlags[videoUrl] = cancelFlag
        // The job starts lazily so it is stored in downloadJobs before its body runs. Otherwise
        // the finally block could remove the entry before the put, leaving a stale entry that
        // would block that URL.
        val job = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            var saveFile: File? = null
            try {
                // 检查网络
                if (!isNetworkAvailable(context)) {
                    callback?.onDownloadStatus(DownloadVideoStatus("0", "0", "-1"))
                    return@launch
                }
                val request = Request.Builder().url(videoUrl).get().build()
                // execute blocks the IO thread until the response headers arrive.
                val response = getOkHttpClient().newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    callback?.onDownloadStatus(DownloadVideoStatus("0", "0", "-1"))
                    return@launch
                }
                val body = response.body ?: run {
                    callback?.onDownloadStatus(DownloadVideoStatus("0", "0", "-1"))
                    return@launch
                }
                val totalSize = body.contentLength()
                val fileSize = formatFileSize(totalSize)
                inputStream = body.byteStream()
                val fileName = generateFileName(videoUrl)
                saveFile = createSaveFile(context, fileName)
                outputStream = FileOutputStream(saveFile)
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var totalBytesRead = 0L
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    // When the flag is set, the bytes received so far are reported with "-1" and
                    // the partial file is deleted.
                    if (cancelFlag.get()) {
                        callback?.onDownloadStatus(DownloadVideoStatus(fileSize, formatFileSize(totalBytesRead), "-1"))
                        saveFile.delete()
                        return@launch
                    }
                    // 每次写前再次检查网络
                    if (!isNetworkAvailable(context)) {
                        // The toast is shown on the main thread, and only when the context is an
                        // Activity.
                        withContext(Dispatchers.Main) {
                            if(context is Activity) {
                                HcToast.showCenter(context, "网络异常，下载已中断")
                            }
                        }
                        callback?.onDownloadStatus(DownloadVideoStatus(fileSize, formatFileSize(totalBytesRead), "-1"))
                        saveFile.delete()
                        return@launch
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    // The callback runs on the IO thread once per chunk of up to 8192 bytes.
                    callback?.onDownloadStatus(DownloadVideoStatus(fileSize, formatFileSize(totalBytesRead), "0"))
                }
                // This catches a cancel that arrives after the final read, when the loop exits
                // without checking the flag.
                if (cancelFlag.get()) {
                    saveFile.delete()
                    return@launch
                }
                outputStream.flush()
                saveVideoToGallery(context, saveFile, fileName)
                // The gallery copy finishes before "1" is sent. Both size fields repeat the
                // reported content length, not the counted bytes.
                callback?.onDownloadStatus(DownloadVideoStatus(fileSize, fileSize, "1", saveFile.absolutePath))
            } catch (e: Exception) {
                e.printStackTrace()
                // A CancellationException is an Exception, so a job cancelled while inside
                // withContext also reaches this branch and reports "-1".
                callback?.onDownloadStatus(DownloadVideoStatus("0", "0", "-1"))
                saveFile?.delete()
            } finally {
                try {
                    inputStream?.close()
                    outputStream?.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // remove(key, value) drops the entry only if it still belongs to this job, so a
                // newer download of the same URL started after a cancel keeps its entries.
                coroutineContext[Job]?.let { downloadJobs.remove(videoUrl, it) }
                cancelFlags.remove(videoUrl, cancelFlag)
            }
        }
        downloadJobs[videoUrl] = job
        job.start()
    }

    fun isDownloading(videoUrl: String): Boolean {
        return downloadJobs.containsKey(videoUrl)
    }
}
