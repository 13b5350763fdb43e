/*
 * Switches the offline-home fallback preference to prefer the online home, then reloads the
 * fragment's web view through its handler with the fragment's context.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback

internal class ReloadWithOnlineHomeAction(
    private val fragment: WebFragment
) : () -> Unit {
    override fun invoke() {
        OfflineHomeOnlineFallback.setPreferOnlineHome(fragment.requireContext(), true)
        fragment.webViewHandler.loadUrl(fragment.requireContext())
    }
}
