package com.hc.intelli_easy.webview.activity

internal object DownloadCancelSuccessNoOp : () -> Unit {
    override fun invoke() { /* no-op on cancel */ }
}
