/*
 * Holds an optional title and content for an offline update.
 */
package com.hc.intelli_easy.webview.offline

data class OfflineUpdateContent(
    val title: String? = null,
    val content: String? = null,
)
