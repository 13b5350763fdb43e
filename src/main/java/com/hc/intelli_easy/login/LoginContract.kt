/*
 * Pairs the login view's success and error callbacks with a presenter that receives the
 * credentials.
 */
package com.hc.intelli_easy.login

import com.hc.commonlibrary.base.IView

interface LoginContract {
    interface View : IView {
        fun showLoginSuccess()
        fun showLoginError(message: String)
    }

    interface Presenter {
        fun login(username: String, password: String)
    }
}
