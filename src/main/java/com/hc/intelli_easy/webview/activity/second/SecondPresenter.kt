/*
 * Presenter for the second page; it creates its own AppNetworkRepository instance when
 * constructed.
 */
package com.hc.intelli_easy.webview.activity.second

import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.network.AppNetworkRepository

class SecondPresenter : BasePresenter<SecondContract.View>(), SecondContract.Presenter {
    private val networkRepository: AppNetworkRepository = AppNetworkRepository()
}
