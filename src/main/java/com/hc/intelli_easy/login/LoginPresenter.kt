/*
 * Simulates login: sleeps one second on a new thread, then posts to the main thread and reports
 * success when both fields are non-empty, otherwise an error.
 */
package com.hc.intelli_easy.login

import android.os.Handler
import android.os.Looper
import com.hc.intelli_easy.base.BasePresenter

class LoginPresenter : BasePresenter<LoginContract.View>(), LoginContract.Presenter {
    override fun login(username: String, password: String) {
        // 模拟登录逻辑
        Thread {
            Thread.sleep(1000)
            // The view may have detached by the time the post runs; the safe call then shows
            // nothing.
            Handler(Looper.getMainLooper()).post {
                if (username.isNotEmpty() && password.isNotEmpty()) {
                    view?.showLoginSuccess()
                } else {
                    view?.showLoginError("用户名或密码不能为空")
                }
            }
        }.start()
    }
}
