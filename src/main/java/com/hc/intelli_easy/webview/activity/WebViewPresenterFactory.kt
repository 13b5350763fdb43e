/*
 * Returns a new WebViewPresenter on each call, acting as a no-argument factory function.
 */
package com.hc.intelli_easy.webview.activity

internal object WebViewPresenterFactory : () -> WebViewPresenter {

    override fun invoke(): WebViewPresenter = WebViewPresenter()
}
