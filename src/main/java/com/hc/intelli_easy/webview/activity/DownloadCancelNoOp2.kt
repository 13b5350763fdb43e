package com.hc.intelli_easy.webview.activity

internal object DownloadCancelNoOp2 : () -> Unit {
    override fun invoke() { /* no-op on cancel */ }
}
