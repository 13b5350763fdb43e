/*
 * Empty view and presenter contracts pairing the splash activities with SplashPresenter.
 */
package com.hc.intelli_easy.splash

import com.hc.commonlibrary.base.IView

interface SplashContract {
    interface View : IView {

    }

    interface Presenter {

    }
}
