package com.hc.intelli_easy.webview.inter

/** PermissionHandler runs it as its granted callback (onAllowed) and tells it of a refusal (onDenied). */
interface CheckRecordAudioPermissionListener : () -> Unit {
    fun onAllowed()
    fun onDenied(message: String)
    override fun invoke() = onAllowed()
}
