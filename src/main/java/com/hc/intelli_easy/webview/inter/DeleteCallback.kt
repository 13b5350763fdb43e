/*
 * Callbacks that start deleting a session and report the resulting deleted state.
 */
package com.hc.intelli_easy.webview.inter

interface DeleteCallback {
    fun startDeleteSession(sessionId: String?)
    fun updateDeleteStatus(isDeleted: Boolean)
}
