/*
 * Factory object; every invocation builds and returns a new WebViewPresenter.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal object WebViewPresenterProvider : () -> WebViewPresenter {
    override fun invoke(): WebViewPresenter {
        return WebViewPresenter()
    }
}
