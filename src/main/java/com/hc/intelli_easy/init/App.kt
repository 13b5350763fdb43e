/*
 * Application entry point. It stores the global context and then, in the main process only, sets
 * up the network config. If a saved flag shows the user agreed to the user agreement, it also
 * starts Flutter, push, crash reporting, analytics, WeChat and Douyin sharing, and a process-wide
 * lifecycle observer. That observer records a launch event and time at each foreground start. At
 * each pause it schedules a close event that carries the elapsed time.
 */
package com.hc.intelli_easy.init

import android.app.ActivityManager
import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.utils.CountDownCallback
import com.hc.intelli_easy.utils.PushConfigUtils
import com.hc.intelli_easy.utils.SafeCountDownTimer
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.WeChatShareManager
import com.hc.intelli_easy.utils.sensors.SensorsSdk
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.unit_webview.util.GlobalConfig
import com.tencent.bugly.crashreport.CrashReport

class App : Application() {
    /**
     * Set in each onStart and read in onPause. It stays 0 until the first onStart.
     */
    private var launchTime: Long = 0

    private fun initProcessLifecycleOwner() {
        // ProcessLifecycleOwner reports the whole app going to the foreground and background. Each
        // call adds a separate observer, and each observer sends its own launch and close events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                TrackManager.trackAppLaunch()
                launchTime = System.currentTimeMillis()
            }

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
            }

            override fun onPause(owner: LifecycleOwner) {
                super.onPause(owner)
                // Example: onStart at 10,000 ms and onPause at 70,000 ms give 60,000, which
                // becomes 90,000 on the next line.
                var duration = System.currentTimeMillis() - launchTime
                duration += 30000 // 多等待了30s
                // duration is captured when the pause happens, not when the timer fires. The timer
                // is tied to the process lifecycle through owner.lifecycle.
                SafeCountDownTimer.create(owner.lifecycle, object : CountDownCallback {
                    override fun onCountDownFinish() {
                        TrackManager.trackAppClose(duration)
                    }
                }).start()
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                super.onDestroy(owner)
            }

        })
    }

    /**
     * Compares this process's name with the package name. If the pid is not in the running list,
     * it returns false and the setup in onCreate is skipped.
     */
    private fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val appProcesses = activityManager.runningAppProcesses


        for (processInfo in appProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName == packageName
            }
        }

        return false
    }

    override fun onCreate() {
        super.onCreate()
        // These two run before the process check, so every process gets the context and
        // application set.
        GlobalContext.setContext(this)
        GlobalConfig.setApplication(this)
        // 这里还是判断了所有进程，避免这里的初始化代码在后台进程中多次初始化
        if (isMainProcess()) {
            NetUrlManager.initNetworkConfig()
            // The flag defaults to false, so a fresh install skips all SDK setup below.
            val openApp = SpUtil.getBoolean("user_agreement_agreed", false)
            if (openApp) {
                FlutterBootInit.init()

                JPushInterface.setDebugMode(false)
                JCollectionAuth.setAuth(this, true)
                JPushInterface.init(this, PushConfigUtils("1", "0").build())


                CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false)

                SensorsSdk.init(this)

                // 分享sdk
                WeChatShareManager.getInstance().init(this)

                DouYinOpenApiFactory.initConfig(
                    DouYinOpenSDKConfig.Builder()
                        .context(this)
                        .clientKey("YOUR_DOUYIN_CLIENT_KEY")
                        .build()
                )

                initProcessLifecycleOwner()
            }
        }


    }

    /**
     * Registers only the lifecycle observer and does not start the SDKs from onCreate.
     */
    fun onPrivacyAgreeAndInit() {
        initProcessLifecycleOwner()
    }
}
