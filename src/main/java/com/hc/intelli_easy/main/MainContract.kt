/*
 * The main screen's view receives a version check result. Its presenter fetches home ads, with one
 * callback per ad item and another for the end reason, plus a festival popup.
 */
package com.hc.intelli_easy.main

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.MidAutumnPopupResponse
import com.hc.intelli_easy.network.VersionCheckResponse

interface MainContract {
    interface View : IView {
        fun checkVersionResponse(response: com.hc.intelli_easy.network.VersionCheckResponse)
    }

    interface Presenter {
        fun getHomeAd(onResult: (HomeAdGeneralItem) -> Unit, onEnd: (HomeAdEndReason) -> Unit)

        /** 节日全局弹窗 */
        fun getMidAutumnPopup(onResult: (MidAutumnPopupResponse) -> Unit)
    }
}
