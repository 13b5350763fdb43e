/*
 * Runs after a record-audio permission check. If the check allows it, voice input starts through
 * the activity's voice handler. If it denies it, error code "0" and the message go back, but only
 * when callbackName is non-empty.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.inter.CheckRecordAudioPermissionListener

internal class StartVoiceInputAction(
    private val activity: MyWebActivity,
    private val callbackName: String?
) : CheckRecordAudioPermissionListener {

    override fun onAllowed() {
        activity.voiceHandler.startVoiceInput(callbackName)
    }

    override fun onDenied(message: String) {
        if (!callbackName.isNullOrEmpty()) {
            activity.voiceHandler.callbackError(callbackName, "0", message)
        }
    }
}
