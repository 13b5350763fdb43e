package com.hc.intelli_easy.webview.activity

internal class StartVoiceInputAction(
    private val activity: MyWebActivity,
    private val callbackName: String?
) : () -> Unit {

    override fun invoke() {
        activity.voiceHandler.startVoiceInput(callbackName)
    }
}
