package com.hc.intelli_easy.webview.activity

internal object DownloadCancelErrorNoOp : () -> Unit {
    override fun invoke() { /* no-op on cancel */ }
}
