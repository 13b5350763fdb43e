/*
 * Presenter shared by both splash activities; it adds nothing to BasePresenter.
 */
package com.hc.intelli_easy.splash

import com.hc.intelli_easy.base.BasePresenter

class SplashPresenter : BasePresenter<SplashContract.View>(),
    SplashContract.Presenter {


}
