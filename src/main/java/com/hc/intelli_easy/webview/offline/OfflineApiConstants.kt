/*
 * Holds the success code constant, 200, for offline API handling.
 */
package com.hc.intelli_easy.webview.offline

object OfflineApiConstants {
    const val SUCCESS_CODE = 200
}
