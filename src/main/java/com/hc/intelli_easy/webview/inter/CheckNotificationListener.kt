package com.hc.intelli_easy.webview.inter

/** PermissionHandler.checkoutNotification answers "1" when notifications are allowed, else "-2". */
interface CheckNotificationListener : (String) -> Unit {
    fun onAllowed()
    fun onDenied()
    override fun invoke(code: String) = if (code == "1") onAllowed() else onDenied()
}
