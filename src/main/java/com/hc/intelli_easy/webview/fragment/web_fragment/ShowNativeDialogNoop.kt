/*
 * A no-argument action that does nothing when invoked.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal object ShowNativeDialogNoop : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
