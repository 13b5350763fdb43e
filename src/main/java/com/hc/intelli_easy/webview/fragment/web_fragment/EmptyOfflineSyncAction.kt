/*
 * Singleton () -> Unit whose invoke does no work and returns at once.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal object EmptyOfflineSyncAction : () -> Unit {
    override fun invoke() {
        // No-op.
    }
}
