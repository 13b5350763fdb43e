/*
 * Runs a native login screen that hands the actual login flow to Flutter through FlutterBoost
 * events. initView first registers three Flutter event listeners, then wires the login button to
 * show a loading indicator and send a "oneLogin" event. Flutter can then send events that show or
 * hide loading, show a toast, or reopen its "/login" page. Each listener's remover is stored in a
 * list and released in onDestroy. The success and error callbacks show a toast, and on success
 * also move to MainActivity.
 */
package com.hc.intelli_easy.login

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.annotation.RequiresApi
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.ActivityLoginBinding
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import com.idlefish.flutterboost.ListenerRemover
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class LoginActivity : BaseActivity<ActivityLoginBinding, LoginContract.View, LoginPresenter>(), LoginContract.View {

    override fun initData() {
    }

    /**
     * Created on first access, which happens through the presenter getter that BaseActivity reads.
     */
    private val loginPresenter: LoginPresenter by lazy { LoginPresenter() }

    /**
     * One remover per registered listener. The listener closures capture this activity, so they
     * must be detached when it is destroyed.
     */
    private val listenerRemovers = mutableListOf<ListenerRemover>()

    override fun onDestroy() {
        // Listeners are detached before super.onDestroy, so no Flutter event can reach a destroyed
        // activity.
        listenerRemovers.forEach { it.remove() }
        listenerRemovers.clear()
        super.onDestroy()
    }

    private fun openOneLogin() {
        // Fire-and-forget: any reply arrives only through the listeners registered in
        // registerFlutterEventListeners.
        FlutterBoost.instance().sendEventToFlutter(
            "oneLogin",
            JumpFlutterUtils.getArguments())
    }

    // 处理登录相关的事件监听器
    @RequiresApi(Build.VERSION_CODES.O)
    private fun registerFlutterEventListeners() {
        val activity = this
        listenerRemovers += FlutterBoost.instance().addEventListener("showLoginLoading") { _, arguments ->
            val show = arguments["show"] as Boolean
            if (show) {
                com.hc.intelli_easy.utils.LoadingUtils.show(activity)
            } else {
                com.hc.intelli_easy.utils.LoadingUtils.dismiss()
            }
        }

        listenerRemovers += FlutterBoost.instance().addEventListener("showLoginToast") { _, arguments ->
            val message = arguments["message"] as String?
            activity.showToast(message ?: "")
        }

        listenerRemovers += FlutterBoost.instance().addEventListener("hideLoginLoading") { _, arguments ->
            com.hc.intelli_easy.utils.LoadingUtils.dismiss()
            // Loading is always dismissed, but the Flutter login page is reopened only when a
            // "login" key is present; its value is never read.
            if (!arguments.containsKey("login")) {
                return@addEventListener
            }
            val canOneLogin: Boolean
            // A missing flag means false. For example, {"login": true} opens "/login" with
            // canOneLogin=false.
            if (arguments.containsKey("canOneLogin")) {
                canOneLogin = arguments["canOneLogin"] as Boolean
            } else {
                canOneLogin = false
            }
            val options = FlutterBoostRouteOptions.Builder()
                .pageName("/login").arguments(object : HashMap<String, Any>() {
                    init {
                        put("animated", false)
                        put("canOneLogin", canOneLogin)
                    }
                }).build()
            FlutterBoost.instance().open(options)
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun initView() {
        // Listeners are registered before the button is wired, so Flutter's replies to "oneLogin"
        // have a receiver. Each call appends another set of listeners.
        registerFlutterEventListeners()

        val activity = this
        // On click, loading is shown before the event is sent, so the hide event from Flutter
        // always has something to dismiss.
        binding.btnLogin.setOnClickListener {
            // 显示loading
            com.hc.intelli_easy.utils.LoadingUtils.show(activity)
            // 告诉Flutter页面打开闪验
            openOneLogin()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
    }

    /**
     * Exposes the lazily created presenter to BaseActivity.
     */
    override val presenter: LoginPresenter get() {
        return loginPresenter
    }

    // 实现View接口
    override fun showLoginSuccess() {
        // After the toast, MainActivity is started and this activity finishes, so Back does not
        // return to the login screen.
        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
        // 跳转到主页面
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun showLoginError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        @JvmStatic
        fun navigateToLoginActivity(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
