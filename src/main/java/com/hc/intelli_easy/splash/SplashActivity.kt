/*
 * Startup screen that gates startup on a stored agreement flag. initView checks the flag and
 * either goes straight to navigateToMain or shows the agreement dialog. Agreeing stores the flag,
 * initializes push, crash reporting, analytics and sharing SDKs and the App's post-consent setup,
 * then navigates. Exiting finishes the activity and ends the process. navigateToMain first
 * promotes a ready offline package, then installs the bundled one if needed, both on the IO
 * dispatcher, before opening MainActivity.
 */
package com.hc.intelli_easy.splash

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import androidx.lifecycle.lifecycleScope
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.ActivitySplashBinding
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.init.App
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.PushConfigUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.WeChatShareManager
import com.hc.intelli_easy.utils.sensors.SensorsSdk
import com.hc.intelli_easy.webview.offline.OfflinePackageStore
import com.hc.intelli_easy.webview.offline.bootstrap.OfflineBootstrap
import com.tencent.bugly.crashreport.CrashReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

/**
 * Suppresses the lint check for activities used as custom splash screens.
 */
@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity<ActivitySplashBinding, SplashContract.View, SplashPresenter>(),
    SplashContract.View {

    companion object {
        /**
         * This preference defaults to false on a fresh install. It becomes true on agreement and
         * persists, so later launches skip the dialog.
         */
        private const val USER_AGREEMENT_KEY = "user_agreement_agreed"
    }

    private fun checkUserAgreement() {
        val isAgreed = SpUtil.getBoolean(USER_AGREEMENT_KEY, false)
        if (isAgreed) {
            // 已经同意，直接进入主页
            navigateToMain()
        } else {
            // 显示用户协议弹窗
            showUserAgreementDialog()
        }
    }

    private fun navigateToMain() {
        Log.i("SplashOffline", "=============离线流程开始==========")
        Log.i("SplashOffline", "[离线流程] Splash：promoteNext + bootstrap 开始")
        lifecycleScope.launch {
            // The two calls run in sequence off the main thread: promotion happens first, then the
            // bundled install.
            withContext(Dispatchers.IO) {
                OfflinePackageStore.promoteNextIfReady(this@SplashActivity)
                OfflineBootstrap.installBundledIfNeeded(this@SplashActivity)
            }
            // The coroutine resumes on the main thread after the IO work. If the activity was
            // closed in the meantime, nothing is started.
            if (isFinishing || isDestroyed) return@launch
            Log.i("SplashOffline", "[离线流程] Splash：promoteNext + bootstrap 结束，进入 MyWebActivity")

            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash screen, so Back does not return to it.
            finish()
        }

    }

    override fun initView() {
        checkUserAgreement()
        // The stored session id is cleared to an empty string. navigateToMain suspends in its
        // coroutine, so this clear runs before MainActivity is started.
        SpUtil.putString("last_top_session_id", "")
    }

    private fun showUserAgreementDialog() {
        // Within this class the SDK setup in onAgree runs only from this callback. A launch with
        // the flag already set skips it here. The flag is written before initialization, and JPush
        // collection auth is granted before JPush init.
        DialogUtils.showUserAgreementDialog(
            this, getString(R.string.welcome_agreement),
            onAgree = {
                SpUtil.putBoolean(USER_AGREEMENT_KEY, true)
                // 初始化所有SDK
                FlutterBootInit.init()
                JPushInterface.setDebugMode(false)//关闭debug模式
                JCollectionAuth.setAuth(this@SplashActivity, true)
                JPushInterface.init(this@SplashActivity, PushConfigUtils("1", "0").build())
                //注册异常捕获
                CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
                SensorsSdk.init(this@SplashActivity)
                WeChatShareManager.getInstance().init(this@SplashActivity)
                DouYinOpenApiFactory.initConfig(DouYinOpenSDKConfig.Builder().context(this@SplashActivity).clientKey("YOUR_DOUYIN_CLIENT_KEY").build())
                (applicationContext as App).onPrivacyAgreeAndInit()
                navigateToMain()
            },
            onExit = {
               finish()
                exitProcess(0)
            }
        )
    }

    /**
     * Returns one lazily created SplashPresenter shared by every access.
     */
    override val presenter: SplashPresenter get() {
        return presenterDelegate
    }

    private val presenterDelegate by lazy {
        SplashPresenter()
    }

    /**
     * Left empty; all startup work happens in initView.
     */
    override fun initData() {

    }
}
