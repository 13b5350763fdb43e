/*
 * Shows a modal offline-package update dialog and suspends the caller until the flow resolves to
 * true or false. Work in lifecycleScope posts integer message codes to a main-looper Handler, and
 * that handler makes the UI changes for progress, failure and install results. Local variables in
 * the suspend block carry shared state: finished makes the flow complete once, isDownloading
 * blocks a second start, and failureLocked keeps the dialog open after a failure. complete()
 * cancels the job, clears queued messages, resumes the caller and dismisses the dialog, and the
 * dismiss listener and cancellation handler run the same cleanup. With showDownload false, the
 * button plays a timed fake progress instead of downloading.
 */
package com.hc.intelli_easy.webview.offline.ui

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.hc.intelli_easy.R
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.download.OfflinePackageDownloader
import com.hc.intelli_easy.webview.offline.installer.OfflinePackageInstaller
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object OfflineUpdateDialog {
    private const val TAG = "OfflineUpdateDlg"

    /** 模拟下载进度的总时长（毫秒） */
    private const val SIMULATED_DOWNLOAD_TOTAL_MS = 1000L

    /**
     * Message codes that the handler below dispatches on; any other code falls to its else branch
     * and is left unhandled.
     */
    private const val PROGRESS_UPDATE = 1
    private const val DOWNLOAD_FAILED = 3
    private const val INSTALL_SUCCESS = 4
    private const val INSTALL_FAILED = 5

    /**
     * Centres the percentage label over the fill edge. With a 400 px bar at 25%, the edge is at
     * 100; a 60 px label gets leftMargin 70. At 5% the result is 20 - 30 = -10, clamped to 0. The
     * cast needs the label to sit in a RelativeLayout. While the bar width is still 0 (not yet
     * laid out), only the bar and text update.
     */
    private fun updateProgressUi(
        progressBar: ProgressBar?,
        tvProgress: TextView?,
        progress: Int
    ) {
        progressBar?.progress = progress
        tvProgress?.text = "$progress%"
        if (tvProgress != null && progressBar != null) {
            val totalWidth = progressBar.width
            if (totalWidth > 0) {
                // The multiply runs before the divide, so integer division does not truncate small
                // percentages to 0.
                val translationX = (totalWidth * progress / 100)
                val params = tvProgress.layoutParams as RelativeLayout.LayoutParams
                val offset = translationX - tvProgress.width / 2
                params.leftMargin = if (offset < 0) 0 else offset
                tvProgress.layoutParams = params
            }
        }
    }

    /**
     * [force]=true 强制升级（不可关闭）；[showDownload]=false 页外更新 → 模拟下载进度后返回 true。
     * [loadOnlineOnInstallFailure]：安装/解压失败时调用，通知宿主加载线上 URL。
     */
    suspend fun awaitUpdateFlow(
        activity: AppCompatActivity,
        data: OfflineConfigData,
        targetVersion: String,
        force: Boolean,
        showDownload: Boolean,
        loadOnlineOnInstallFailure: () -> Unit = {}
    ): Boolean = suspendCancellableCoroutine { cont ->
        Log.i(TAG, "[离线流程] awaitUpdateFlow target=$targetVersion force=$force showDownload=$showDownload")
        // These vars are captured by the nested functions, listeners and handler, and all of them
        // are touched on the main thread except downloadProgress.
        var finished = false
        var downloadProgress = 0
        var isDownloading = false
        /** 下载失败后锁定：不可关闭 */
        var failureLocked = false

        val dialog = Dialog(activity, R.style.OfflineUpdateDialogStyle)
        // A non-force dialog can be closed by back or an outside touch; that goes through the
        // dismiss listener and resolves false.
        dialog.setCancelable(!force)
        dialog.setCanceledOnTouchOutside(!force)

        val contentView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_offline_update, null, false)
        val progressBar: ProgressBar? = contentView.findViewById(R.id.offline_progressBar)
        val tvProgress: TextView? = contentView.findViewById(R.id.offline_tvProgress)
        val btnUpdate: Button? = contentView.findViewById(R.id.offline_btnUpdate)
        val ivCancel: ImageView? = contentView.findViewById(R.id.offline_ivCancel)
        val rlProgress: View? = contentView.findViewById(R.id.offline_rlProgress)
        val tvTitle = contentView.findViewById<TextView>(R.id.offline_tvTitle)
        val tvContent = contentView.findViewById<TextView>(R.id.offline_tvContent)

        tvTitle.text = data.updateContent?.title?.takeIf { it.isNotBlank() } ?: ""
        tvContent.text = data.updateContent?.content?.takeIf { it.isNotBlank() } ?: ""
        btnUpdate?.setText(activity.getString(R.string.offline_dialog_btn_experience))

        var downloadJob: Job? = null
        var handler: Handler? = null

        // finished is set before anything else. The dismiss() at the end re-enters through the
        // dismiss listener, and that call must return at once. dismiss is wrapped because the
        // window may already be gone.
        fun complete(result: Boolean) {
            if (finished) return
            finished = true
            downloadJob?.cancel()
            handler?.removeCallbacksAndMessages(null)
            if (cont.isActive && !cont.isCompleted) {
                cont.resume(result)
            }
            runCatching { dialog.dismiss() }
        }

        // Locking is one-way: it turns off dismissal, hides the close icon and, through the key
        // listener, swallows back. The user can then leave only by tapping the button again.
        fun lockDialogOnFailure() {
            if (failureLocked) return
            failureLocked = true
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            ivCancel?.visibility = View.GONE
        }

        /**
         * 页外：跳过真实包下载，做一遍「假」进度后关闭弹窗返回 true（与线上地址无关）。
         */
        fun startSimulatedDownloadThenComplete() {
            Log.i(TAG, "[离线流程] 模拟下载进度（无真实 zip）…")
            // handler is assigned before the button listener is attached, so a click should
            // normally find it set. If it is still null, this returns without changing anything.
            val h = handler ?: return
            isDownloading = true
            rlProgress?.visibility = View.VISIBLE
            btnUpdate?.visibility = View.GONE
            downloadJob?.cancel()
            downloadJob = activity.lifecycleScope.launch {
                val totalSteps = 20
                val stepDelayMs = SIMULATED_DOWNLOAD_TOTAL_MS / totalSteps
                for (i in 1..totalSteps) {
                    if (activity.isFinishing || activity.isDestroyed) return@launch
                    // For example, i = 7 gives 35% and i = 20 gives 100%.
                    val progress = (100 * i / totalSteps).coerceIn(0, 100)
                    h.sendMessage(Message.obtain().apply {
                        what = PROGRESS_UPDATE
                        arg1 = progress
                    })
                    if (i < totalSteps) delay(stepDelayMs)
                }
                // If the activity is finishing, the loop ends without calling complete.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    Log.i(TAG, "[离线流程] 模拟进度完成 success")
                    complete(true)
                }
            }
        }

        fun startDownloadFlow() {
            // A blank or whitespace-only URL locks the dialog but leaves the button enabled, so
            // each tap repeats this check and toast.
            val url = data.packageUrl?.trim().orEmpty()
            if (url.isEmpty()) {
                Log.w(TAG, "[离线流程] packageUrl 为空，锁定弹窗")
                Toast.makeText(
                    activity,
                    activity.getString(R.string.offline_update_package_url_missing),
                    Toast.LENGTH_LONG
                ).show()
                isDownloading = false
                rlProgress?.visibility = View.GONE
                btnUpdate?.visibility = View.VISIBLE
                btnUpdate?.setText(activity.getString(R.string.offline_dialog_btn_experience))
                btnUpdate?.isEnabled = true
                lockDialogOnFailure()
                return
            }
            Log.i(TAG, "[离线流程] 开始下载离线 zip target=$targetVersion")
            val h = handler ?: return
            isDownloading = true
            downloadProgress = 0
            rlProgress?.visibility = View.VISIBLE
            btnUpdate?.visibility = View.GONE
            downloadJob?.cancel()
            downloadJob = activity.lifecycleScope.launch {
                // The random suffix keeps a retry from colliding with an earlier partial file for
                // the same version.
                val tmp = File(activity.cacheDir, "offline_dl_${targetVersion}_${UUID.randomUUID()}.zip")
                runCatching { tmp.delete() }
                try {
                    val ok = withContext(Dispatchers.IO) {
                        OfflinePackageDownloader.downloadToFile(url, tmp) { p ->
                            if (p > downloadProgress) {
                                downloadProgress = p
                                val m = Message.obtain()
                                m.what = PROGRESS_UPDATE
                                m.arg1 = p.coerceIn(0, 100)
                                h.sendMessage(m)
                            }
                        }
                    }
                    // A false result and any non-cancellation exception both end in
                    // DOWNLOAD_FAILED, which offers a retry.
                    if (!ok) {
                        h.sendEmptyMessage(DOWNLOAD_FAILED)
                        return@launch
                    }
                    val installed = withContext(Dispatchers.IO) {
                        OfflinePackageInstaller.installFromDownloadedZip(activity, tmp, data, targetVersion, force)
                    }
                    if (installed) {
                        h.sendEmptyMessage(INSTALL_SUCCESS)
                    } else {
                        h.sendEmptyMessage(INSTALL_FAILED)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    h.sendEmptyMessage(DOWNLOAD_FAILED)
                }
            }
        }

        // Back is consumed only after a failure lock; before that, the default handling cancels
        // the dialog when it is cancelable.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (failureLocked && keyCode == KeyEvent.KEYCODE_BACK) true else false
        }

        if (force) {
            ivCancel?.visibility = View.GONE
        } else {
            ivCancel?.visibility = View.VISIBLE
            ivCancel?.setOnClickListener {
                if (!failureLocked) complete(false)
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
            }
        }

        // This is the only place background results change the UI. Messages that arrive while the
        // activity is finishing or destroyed are consumed and ignored.
        handler = Handler(Looper.getMainLooper()) { msg ->
            if (activity.isFinishing || activity.isDestroyed) return@Handler true
            when (msg.what) {
                PROGRESS_UPDATE -> {
                    updateProgressUi(progressBar, tvProgress, msg.arg1)
                    true
                }

                DOWNLOAD_FAILED -> {
                    Log.w(TAG, "[离线流程] 下载失败")
                    // Clearing isDownloading lets the next button tap call startDownloadFlow
                    // again, with a fresh temp file.
                    isDownloading = false
                    rlProgress?.visibility = View.GONE
                    btnUpdate?.visibility = View.VISIBLE
                    btnUpdate?.setText(GlobalContext.getContext().getString(R.string.download_failed_retry))
                    btnUpdate?.isEnabled = true
                    lockDialogOnFailure()
                    true
                }

                INSTALL_SUCCESS -> {
                    Log.i(TAG, "[离线流程] 安装成功 target=$targetVersion")
                    isDownloading = false
                    complete(true)
                    true
                }

                INSTALL_FAILED -> {
                    // The host is told to load the online URL before complete(false) resolves and
                    // closes the dialog.
                    Log.w(TAG, "[离线流程] 安装/解压失败，触发线上降级")
                    isDownloading = false
                    rlProgress?.visibility = View.GONE
                    btnUpdate?.visibility = View.VISIBLE
                    btnUpdate?.setText(GlobalContext.getContext().getString(R.string.unzip_failed_retry))
                    btnUpdate?.isEnabled = true
                    loadOnlineOnInstallFailure()
                    complete(false)
                    true
                }

                else -> false
            }
        }

        btnUpdate?.setOnClickListener {
            if (!showDownload) {
                // In the no-download path, switch "1" with no packageUrl locks the dialog with a
                // toast. Every other combination runs the simulated progress and resolves true.
                if (data.switch?.trim() == "1" && data.packageUrl.isNullOrBlank()) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.offline_update_package_url_missing),
                        Toast.LENGTH_LONG
                    ).show()
                    lockDialogOnFailure()
                } else {
                    startSimulatedDownloadThenComplete()
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(it)
                return@setOnClickListener
            }
            // The button is also hidden while downloading; this flag additionally guards against a
            // second start.
            if (!isDownloading) {
                startDownloadFlow()
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        dialog.setContentView(contentView)
        // Any dismissal resolves false. When complete itself dismisses, finished is already true,
        // so nothing runs twice.
        dialog.setOnDismissListener {
            downloadJob?.cancel()
            handler?.removeCallbacksAndMessages(null)
            if (!finished && cont.isActive && !cont.isCompleted) {
                complete(false)
            }
        }
        // Caller cancellation stops the work and closes the dialog. The dismiss listener then
        // finds the continuation inactive and does not call complete.
        cont.invokeOnCancellation {
            downloadJob?.cancel()
            handler?.removeCallbacksAndMessages(null)
            runCatching { dialog.dismiss() }
        }
        // show is called last, after every listener and the handler are wired.
        dialog.show()
        Log.i(TAG, "[离线流程] 弹窗已展示")
    }
}
