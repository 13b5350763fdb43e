/*
 * Shows an app-update dialog from a VersionCheckResponse, downloads the installer with OkHttp,
 * writes it to the external cache directory and hands it to the system installer. show() builds
 * the views and wires the buttons, and the update button calls startDownload. The OkHttp callback
 * runs saveFile off the main thread, and saveFile reports progress, completion or failure as
 * messages to a main-looper Handler, which updates the views or starts the install. customDismiss
 * cancels the call, drops queued messages and view references, clears the static currentDialog and
 * fires onApkFlowFinished at most once. An updateType of 1 marks a forced update, and 3 builds the
 * dialog without showing it.
 */
package com.hc.intelli_easy.utils

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import com.hc.intelli_easy.R
import com.hc.intelli_easy.network.VersionCheckResponse
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The constructor's data is read only by the handler, whose DOWNLOAD_COMPLETE branch checks
 * updateType. show() takes its own response argument, which should be the same object.
 */
class UpdateDialog(
    private val context: Context,
    data: VersionCheckResponse,
    private val onApkFlowFinished: (() -> Unit)? = null,
) {
    companion object {
        /**
         * This is set by show() and cleared by customDismiss(). It holds a Context-bearing object
         * statically until dismissal.
         */
        @SuppressLint("StaticFieldLeak")
        private var currentDialog: UpdateDialog? = null

        // 消息标识
        private const val PROGRESS_UPDATE = 1
        private const val DOWNLOAD_COMPLETE = 2
        private const val DOWNLOAD_FAILED = 3
    }

    private val TAG = "UpdateDialog"
    private val APK_NAME = "app.apk"
    private var downloadApkPath = ""
    /**
     * This guard lets notifyApkFlowFinishedOnce run the callback at most once, even if
     * customDismiss is called repeatedly.
     */
    private var apkFlowFinishedNotified = false

    // OkHttpClient实例，用于下载安装包
    private var okHttpClient: OkHttpClient? = null
    private var downloadRequest: Request? = null
    private var downloadCall: Call? = null

    // 对话框实例
    private var dialog: Dialog? = null

    // 视图控件引用
    private var progressBar: ProgressBar? = null
    private var tvProgress: TextView? = null
    private var btnUpdate: Button? = null
    private var ivCancel: ImageView? = null
    private var rlProgress: View? = null
    private var tvTitle: TextView? = null
    private var tvContent: TextView? = null

    // 下载状态
    private var isDownloading = false
    private var downloadProgress = 0

    // 强制更新标识
    private var isForceUpdate = false

    /**
     * The handler is bound to the main looper, so messages posted from OkHttp's worker thread
     * touch the views only on the UI thread.
     */
    private val handler: Handler =
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    PROGRESS_UPDATE -> {
                        updateProgress(msg.arg1)
                    }

                    DOWNLOAD_COMPLETE -> {
                        // obj is the absolute path string that saveFile attaches to the completion
                        // message.
                        downloadApkPath = msg.obj as String
                        AppUtils.installApp(downloadApkPath)
                        // A non-forced update closes the dialog once the installer is launched. A
                        // forced one keeps it open so the user can start the install again.
                        if (data.updateType != 1) {
                            customDismiss()
                        }
                    }

                    DOWNLOAD_FAILED -> {
                        // isDownloading is reset here so the next tap on the update button starts
                        // a fresh download. After a successful download it stays true.
                        isDownloading = false
                        btnUpdate?.text = "下载失败，重试"
                        btnUpdate?.isEnabled = true
                        btnUpdate?.visibility = View.VISIBLE
                        rlProgress?.visibility = View.GONE
                    }
                }
            }
        }

    /**
     * 创建OkHttpClient实例，使用系统默认的证书校验
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            // 配置超时时间
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    private fun notifyApkFlowFinishedOnce() {
        if (apkFlowFinishedNotified) return
        apkFlowFinishedNotified = true
        onApkFlowFinished?.invoke()
    }

    fun customDismiss() {
        // Cancelling stops the transfer. The next line then discards any progress, completion or
        // failure messages still queued.
        if (downloadCall != null && !downloadCall!!.isCanceled()) {
            downloadCall?.cancel()
        }
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
        dialog = null
        progressBar = null
        tvProgress = null
        btnUpdate = null
        ivCancel = null
        rlProgress = null
        // 清除OkHttp相关资源
        okHttpClient = null
        downloadRequest = null
        downloadCall = null
        currentDialog = null
        // The listener runs last, after all state has been cleared.
        notifyApkFlowFinishedOnce()
    }

    fun isShowing(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun onResume() {
        Log.e("AAAAAAAAAAAAAA", "onResume: $downloadApkPath")
        // This covers a forced update when the user returns without installing. The path is set
        // and the button is still hidden, so the button is restored. Because isDownloading is
        // still true, tapping it takes the installApp branch instead of downloading again.
        if (isForceUpdate && btnUpdate?.visibility == View.GONE && downloadApkPath.isNotEmpty()) {
            btnUpdate?.visibility = View.VISIBLE
            rlProgress?.visibility = View.GONE
        }
    }

    /**
     * 保存安装包文件
     */
    private fun saveFile(stream: InputStream?, l: Long) {
        // A response without a body is reported as a failure.
        if (stream == null) {
            handler.sendEmptyMessage(DOWNLOAD_FAILED)
            return
        }

        var randomAccessFile: RandomAccessFile? = null
        try {
            val file = File(context.externalCacheDir, APK_NAME)
            // The previous APK is deleted first so that stale bytes cannot outlive a shorter new
            // file.
            if (file.exists()) {
                file.delete()
            }

            randomAccessFile = RandomAccessFile(file, "rw")
            // 长度未知时（如分块传输）不预分配文件大小
            if (l > 0) {
                randomAccessFile.setLength(l)
            }

            val buffer = ByteArray(4096)
            var len: Int
            var total = 0L
            while (stream.read(buffer).also { len = it } != -1) {
                randomAccessFile.write(buffer, 0, len)
                total += len

                // 计算下载进度，长度未知时无法计算
                if (l > 0) {
                    // For example, 2,048,000 of 4,096,000 bytes gives 50. A message is sent only
                    // when the percentage rises, so at most 100 progress messages are posted.
                    val progress = (total * 100 / l).toInt()
                    if (progress > downloadProgress) {
                        downloadProgress = progress
                        val msg = Message.obtain().apply {
                            what = PROGRESS_UPDATE
                            arg1 = progress
                        }
                        handler.sendMessage(msg)
                    }
                }
            }

            // The file is closed before the completion message is posted, so the installer sees a
            // fully written APK.
            randomAccessFile.close()
            stream.close()

            // 下载完成
            val completeMsg = Message.obtain().apply {
                what = DOWNLOAD_COMPLETE
                obj = file.absolutePath
            }
            handler.sendMessage(completeMsg)
        } catch (e: Exception) {
            // Any exception during the write, including one caused by a cancelled call, is
            // reported as DOWNLOAD_FAILED.
            Log.e(TAG, "Save file failed: ${e.message}")
            handler.sendEmptyMessage(DOWNLOAD_FAILED)
        } finally {
            randomAccessFile?.close()
            stream.close()
        }
    }

    /**
     * 开始下载更新包
     */
    private fun startDownload(response: VersionCheckResponse) {
        // An empty URL returns silently. The button stays visible and isDownloading stays false.
        if (response.updateUrl.isEmpty()) {
            return
        }

        // The flag is set before enqueueing so that further taps do not start a second download.
        isDownloading = true
        downloadProgress = 0
        rlProgress?.visibility = View.VISIBLE
        btnUpdate?.visibility = View.GONE

        okHttpClient = createOkHttpClient()
        downloadRequest = Request.Builder()
            .url(response.updateUrl)
            .build()
        downloadCall = okHttpClient?.newCall(downloadRequest!!)

        downloadCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Download failed: ${e.message}")
                handler.sendEmptyMessage(DOWNLOAD_FAILED)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // This callback runs on OkHttp's thread, so saveFile does its blocking I/O
                    // there.
                    val stream = response.body?.byteStream()
                    // contentLength is -1 when the size is unknown. saveFile then skips
                    // preallocation and progress updates, and the bar stays at 0 until completion.
                    val l = response.body?.contentLength() ?: 0L
                    saveFile(stream, l)
                } else {
                    Log.e(TAG, "Download failed: ${response.code}")
                    response.close()
                    handler.sendEmptyMessage(DOWNLOAD_FAILED)
                }
            }
        })
    }

    /**
     * 更新下载进度
     */
    private fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        tvProgress?.text = "$progress%"
        // 更新进度文字位置
        tvProgress?.let { textView ->
            progressBar?.let { bar ->
                val parentWidth = bar.width
                val textWidth = textView.width
                // The label is centred over the filled part of the bar. For example, a bar width
                // of 600, progress of 50 and a text width of 80 give 300 - 40 = 260, while small
                // progress values clamp to 0. Both widths are 0 if the views have not been laid
                // out yet.
                val newMargin = (parentWidth * progress / 100) - textWidth / 2
                val lp = textView.layoutParams as RelativeLayout.LayoutParams
                lp.leftMargin = if (newMargin < 0) 0 else newMargin
                textView.layoutParams = lp
            }
        }
    }

    /**
     * 显示更新对话框
     */
    fun show(data: VersionCheckResponse) {
        // The instance registers itself as the static current dialog until customDismiss clears
        // it.
        currentDialog = this
        dialog = Dialog(context, R.style.UpdateDialogStyle).apply {
            // An updateType of 1 blocks both the back key and outside taps from cancelling the
            // dialog.
            setCancelable(data.updateType != 1) // 强制更新不可取消
            setCanceledOnTouchOutside(data.updateType != 1) // 强制更新不可点击外部取消
        }

        // 设置强制更新标识
        isForceUpdate = data.updateType == 1

        val view = LayoutInflater.from(dialog?.context)
            .inflate(R.layout.dialog_update, null)
        progressBar = view.findViewById(R.id.progressBar)
        tvProgress = view.findViewById(R.id.tvProgress)
        btnUpdate = view.findViewById(R.id.btnUpdate)
        ivCancel = view.findViewById(R.id.ivCancel)
        rlProgress = view.findViewById(R.id.rlProgress)
        tvTitle = view.findViewById(R.id.tvTitle)
        tvContent = view.findViewById(R.id.tvContent)

        // 设置更新信息
        tvTitle?.text = data.noticeTitle
        tvContent?.text = data.content

        // 强制更新时隐藏取消按钮
        if (data.updateType == 1) {
            ivCancel?.visibility = View.GONE
        } else {
            ivCancel?.visibility = View.VISIBLE
            ivCancel?.setOnClickListener {
                customDismiss()
            }
        }

        // 更新按钮点击事件
        btnUpdate?.setOnClickListener {
            // The first tap downloads. After a forced download completes, later taps reinstall the
            // saved APK. In any other case, a tap while a download is running does nothing.
            if (!isDownloading) {
                startDownload(data)
            } else if (downloadApkPath.isNotEmpty() && isForceUpdate) {
                // 强制更新安装包下载安装
                AppUtils.installApp(downloadApkPath)
            }
        }

        dialog?.setContentView(view)
        // With updateType 3 the views and listeners are fully prepared, but the dialog is never
        // shown here.
        if (data.updateType != 3) {
            dialog?.show()
        }
    }
}
