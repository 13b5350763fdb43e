/*
 * Runs a file sync as a foreground service, while the sync work itself lives in subclasses that
 * override syncAllFile. onStartCommand reads notification texts from the intent, checks on Android
 * 12+ whether foreground start is allowed, and then posts an ongoing low-priority notification.
 * Only if that succeeds does it mark the service started and call syncAllFile with the intent's
 * sessionId. From onCreate to onDestroy it observes the bind-state and record-state LiveData, and
 * it cancels a running sync when the device is unbound or recording starts. updateNotification and
 * updateNotificationError reuse the builder and manager set during onStartCommand, so they must
 * not be called before it has reached safeStartForeground.
 */
package com.zalneto.qhsdr.device

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE

open class SyncFileService : Service() {

    /**
     * Becomes true only after the foreground start succeeds, so both observers ignore state
     * changes that arrive before a sync has begun.
     */
    @Volatile
    private var isStarted = false
    private var foregroundStarted = false
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager
    private val notificationId = 121360
    private val TAG = "SyncFileService"
    /**
     * The type argument is passed to startForeground only on the Android 10+ branch, so the 0
     * fallback is never used there.
     */
    private val FOREGROUND_SERVICE_TYPE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
    } else 0


    //文件同步后台服务通知栏默认文案
    private var notificationTitle = "文件传输"
    private var notificationDesc = "正在从AI Note传到APP..."
    private var notificationErrorFormat = "同步失败: %s"
    private var channelName = "文件同步服务"
    private var channelDesc = "文件同步后台服务"

    /**
     * Only an UNBIND while started triggers a cancel; bind events and events before start are
     * ignored.
     */
    private val bindStateObserver = Observer<BindState> { bindState ->
        if (bindState == BindState.UNBIND && isStarted) {
            cancelSync()
        }
    }
    /**
     * Recording and syncing do not run together here: entering RCORDING cancels the sync, while
     * STOPPED and PAUSED leave it running.
     */
    private val recordStateObserver = Observer<RecordStatus> { recordStatus ->
        if (isStarted) {
            when (recordStatus.state) {
                RecordState.STOPPED, RecordState.PAUSED -> {}
                RecordState.RCORDING -> cancelSync()
                else -> {}
            }
        }
    }

    /**
     * Does nothing unless RecordFileManager reports a sync in progress; the service stops itself
     * both when the cancel succeeds and when it fails (after printing the stack trace).
     */
    private fun cancelSync() {
        val recordFileMgr = RecordFileManager
        if (recordFileMgr.isSycning()) {
            recordFileMgr.cancelSync(::stopSelf) {
                it.printStackTrace()
                stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        SmartVox.appContext = applicationContext
        // observeForever has no lifecycle owner, so the matching removeObserver calls in onDestroy
        // are what detach these observers from the managers.
        DeviceBindManager.bindStateLiveData.observeForever(bindStateObserver)
        RecordManager.getRecordStateLiveData().observeForever(recordStateObserver)
    }

    override fun onDestroy() {
        DeviceBindManager.bindStateLiveData.removeObserver(bindStateObserver)
        RecordManager.getRecordStateLiveData().removeObserver(recordStateObserver)
        super.onDestroy()
    }

    /**
     * 创建通知栏Builder
     */
    private fun createNotificationBuilder(): NotificationCompat.Builder {
        // The channel id is notificationId as a string, the same id createNotificationChannel
        // registers, so on Android 8+ the notification lands in that channel.
        val builder = NotificationCompat.Builder(this, notificationId.toString())
            .setContentTitle(notificationTitle)
            .setContentText(notificationDesc)
            .setSmallIcon(android.R.drawable.ic_menu_upload)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
        // Tapping the notification opens the app's launch activity; if the package has none, the
        // notification gets no content intent.
        val pendingIntent = packageManager.getLaunchIntentForPackage(packageName)?.run {
            PendingIntent.getActivity(
                this@SyncFileService,
                0,
                this,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }
        return builder
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                notificationId.toString(), channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = channelDesc
                setShowBadge(false)
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * WorkManager 后台任务入口，目前仅输出日志
     */
    private fun enqueueWorkManagerTask(intent: Intent?) {
        Log.d(TAG, "Enqueueing background sync work")
    }

    /**
     * 安全启动前台服务
     */
    @SuppressLint("NewApi")
    private fun safeStartForeground(intent: Intent?) {
        // The channel must exist before the notification is posted, so it is created first.
        createNotificationChannel()
        notificationBuilder = createNotificationBuilder()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    notificationId,
                    notificationBuilder.build(),
                    FOREGROUND_SERVICE_TYPE
                )
            } else {
                startForeground(notificationId, notificationBuilder.build())
            }
            foregroundStarted = true
        } catch (e: Exception) {
            logE("Foreground start failed: ${e.message}")
            foregroundStarted = false
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logD("onStartCommand...")
        intent?.let {
            // A true "stop" extra ends the service at once and leaves the notification texts
            // unchanged.
            if (it.getBooleanExtra("stop", false)) {
                stopSelf()
                return START_NOT_STICKY
            }
            // 从 Intent 中获取参数
            notificationTitle =
                it.getStringExtra("notificationTitle") ?: notificationTitle
            // Missing extras keep the current values, so texts set by an earlier start carry over
            // to later starts of the same instance.
            notificationDesc = it.getStringExtra("notificationDesc") ?: notificationDesc
            notificationErrorFormat =
                it.getStringExtra("notificationErrorFormat") ?: notificationErrorFormat
            channelName = it.getStringExtra("channelName") ?: channelName
            channelDesc = it.getStringExtra("channelDesc") ?: channelDesc
        }

        // 检查是否允许启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                val appOps = getSystemService(AppOpsManager::class.java)
                // Any mode other than MODE_ALLOWED skips the foreground start and the sync; if the
                // check itself throws, the error is logged and the start continues.
                val mode = appOps.checkOpNoThrow(
                    "android:start_foreground",
                    android.os.Process.myUid(),
                    packageName
                )
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    logE("Background start not allowed, using WorkManager")
                    // 转入WorkManager后台任务
                    enqueueWorkManagerTask(intent)
                    return START_NOT_STICKY
                }
            } catch (e: Exception) {
                logE("Background check failed: ${e.message}")
            }
        }
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        safeStartForeground(intent)
        if (!foregroundStarted) return START_NOT_STICKY
        isStarted = true
        // 开始同步文件
        syncAllFile(intent?.getIntExtra("sessionId", 0) ?: 0)
        // If the process is killed, the system restarts the service with the last intent, so the
        // sync starts again with the same session id and texts.
        return START_REDELIVER_INTENT
    }

    /**
     * Empty here; subclasses supply the actual sync and can report progress through the two update
     * methods.
     */
    open fun syncAllFile(sessionId: Int = 0) {}

    /**
     * 更新通知进度
     */
    fun updateNotification(value: Int, max: Int) {
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // 权限被拒绝，无法显示通知
        } else {
            notificationBuilder.apply {
                // The count is appended straight after the description, so value 3 and max 10 show
                // the description followed by "3/10".
                setContentText("$notificationDesc$value/$max")
            }
            notificationBuilder.build().also {
                notificationManager.notify(notificationId, it)
            }
        }
    }

    /**
     * 更新通知错误
     */
    fun updateNotificationError(message: String) {
        // The message fills the %s in notificationErrorFormat; the progress bar is removed, and
        // the notification stops being ongoing and clears itself when tapped.
        notificationBuilder.apply {
            setContentText(String.format(notificationErrorFormat, message))
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
        }
        notificationBuilder.build().also { notificationManager.notify(notificationId, it) }
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
