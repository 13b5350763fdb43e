package com.hc.intelli_easy.webview.activity

internal object DownloadCancelNoOp1 : () -> Unit {
    override fun invoke() { /* no-op on cancel */ }
}
