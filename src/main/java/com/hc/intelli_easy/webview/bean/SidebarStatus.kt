/*
 * Lists three sidebar states; unlike the other classes here, this plain enum isn't marked
 * Parcelable.
 */
package com.hc.intelli_easy.webview.bean

enum class SidebarStatus {
    OPEN, CLOSE, INIT
}
