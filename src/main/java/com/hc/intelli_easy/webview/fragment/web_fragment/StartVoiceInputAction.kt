/*
 * Invoking it starts voice input by passing the stored JavaScript callback name to the fragment's
 * voice handler.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class StartVoiceInputAction(
    private val fragment: WebFragment,
    private val callbackName: String
) : () -> Unit {
    override fun invoke() {
        fragment.voiceHandler.startVoiceInput(callbackName)
    }
}
