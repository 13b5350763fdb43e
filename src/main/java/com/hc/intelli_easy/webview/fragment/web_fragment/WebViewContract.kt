/*
 * Pairs a view and a presenter for the web fragment: the view receives version-check responses,
 * and the presenter fetches a home ad and reports it through a callback whose item may be null.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.VersionCheckResponse

interface WebViewContract {
    interface View : IView {
        fun checkVersionResponse(response: VersionCheckResponse)
    }

    interface Presenter {
        fun getHomeAd(onResult: (HomeAdGeneralItem?) -> Unit)
    }
}
