/*
 * Routes a tapped push notification to a screen. The routing runs from initData and runs again
 * from onNewIntent after the intent has been replaced. handleIntent clears the app badge and reads
 * a JSON string extra. It normalizes that string with formatJson and parses it into
 * PushJumpToPage. A native payload with a url opens the second web activity, and a non-native
 * payload with a route opens a Flutter page. Every other case, including a parse failure or a
 * missing intent, starts MainActivity. The activity stays open until its root layout is tapped.
 */
package com.hc.intelli_easy.splash

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.PushOpenActivityBinding
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.PushJumpToPage

class PushOpenActivity : BaseActivity<PushOpenActivityBinding, SplashContract.View, SplashPresenter>(),
    SplashContract.View {


    /**
     * Scans at most ten running tasks. A task counts when MainActivity is its base or its top
     * activity; a MainActivity lying in the middle of a task does not count.
     */
    private fun isMyWebActivityInStack(): Boolean {
        val activityManager =
            getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList: List<ActivityManager.RunningTaskInfo> =
            activityManager.getRunningTasks(10)
        for (task in taskList) {
            if (task.baseActivity?.className == MainActivity::class.java.name ||
                task.topActivity?.className== MainActivity::class.java.name
            )
            {
                return true
            }
        }
        return false
    }

    override fun initView() {

    }

    /**
     * Returns the lazy delegate, so one SplashPresenter is created on first access and then
     * reused.
     */
    override val presenter: SplashPresenter get() {
        return presenterDelegate
    }

    private val presenterDelegate by lazy {
        SplashPresenter()
    }

    override fun initData() {
        handleIntent()
        // Routing starts other activities but never finishes this one, so this click handler is
        // what closes it.
        binding.pushRouterLayout.setOnClickListener {
            finish()
        }
    }

    /**
     * Despite the name, this only starts MainActivity. It is the fallback for every unroutable
     * case.
     */
    private fun nativeToWebView(){
        startActivity(Intent(this,MainActivity::class.java))
    }
    fun handleIntent() {
        val context = GlobalContext.getContext()
        // The badge is reset before any parsing, so even a malformed payload clears it.
        JPushInterface.setBadgeNumber(context,0)
        intent?.let {
            try {
                val pushNotifyStr = intent.getStringExtra("key1")
                Log.e("AAAAAAAAAAAAAA","handleIntent=====================: $pushNotifyStr")
               // A null extra passes null to Gson, which returns null and leads to the else
               // branch. Malformed JSON throws from formatJson and is caught below.
               val pushNotify = Gson().fromJson(pushNotifyStr?.formatJson(), PushJumpToPage::class.java)
                if (pushNotify!=null){
                    // The flag is compared as the string "1". Any other value goes to the Flutter
                    // branch.
                    if (pushNotify.isNative == "1"){
                        if (pushNotify.routeParams.url.isNotEmpty()) {
                            // Starting MainActivity first places it beneath the web page when no
                            // recent task already holds it.
                            if (!isMyWebActivityInStack()){
                                startActivity(Intent(this,MainActivity::class.java))
                            }
                            SecondWebActivity.navigateToSecondActivity(this, OpenNewWeb(pushNotify.routeParams.url,barType = pushNotify.routeParams.barType))
                        }else{
                            nativeToWebView()
                        }
                    }else{
                        if (pushNotify.route.isNotEmpty()){
                            JumpFlutterUtils.jumpFlutterPage(pushNotify.route)
                        }else{
                            nativeToWebView()
                        }
                    }
                }else{
                    nativeToWebView()
                }


            }catch (e:Exception){
                nativeToWebView()
            }
        }?:let {
            // Runs when the activity has no intent.
            nativeToWebView()
        }


    }

    /**
     * Takes the new intent as this activity's own and runs the routing again with its extra.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent()
    }
}
