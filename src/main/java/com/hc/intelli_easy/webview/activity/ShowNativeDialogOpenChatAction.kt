/*
 * When invoked, asks the activity to open a new chat, passing true.
 */
package com.hc.intelli_easy.webview.activity

internal class ShowNativeDialogOpenChatAction(
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        activity.openNewChat(true)
    }
}
