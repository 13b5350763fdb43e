/*
 * Pairs a view that receives version-check responses with a presenter that fetches the home ad.
 * The presenter passes a possibly null result to a callback.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.VersionCheckResponse

interface WebViewContract {
    interface View : IView {
        //检查版本响应
        fun checkVersionResponse(checkVersionResponse: VersionCheckResponse)
    }

    interface Presenter {
        //获取首页广告
        fun getHomeAd(callback: (HomeAdGeneralItem?) -> Unit)
    }
}
