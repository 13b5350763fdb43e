/*
 * Marks the online home as preferred for this activity. It then reloads through the web view
 * handler only when the current URL is blank or has no "http" in it.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback

internal class PreferOnlineHomeAndLoad(private val activity: MyWebActivity) : () -> Unit {
    override fun invoke() {
        OfflineHomeOnlineFallback.setPreferOnlineHome(activity, true)
        val url = activity.binding.webView.url?.trim().orEmpty()
        if (url.isEmpty() || !url.contains("http", ignoreCase = true)) {
            activity.webViewHandler.loadUrl(activity)
        }
    }
}
