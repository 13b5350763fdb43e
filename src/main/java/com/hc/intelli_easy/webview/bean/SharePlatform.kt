/*
 * Gives each of five constants a lowercase string code; no reverse lookup exists here.
 */
package com.hc.intelli_easy.webview.bean

enum class SharePlatform(val code: String) {
    COPY("copy"),
    WX_FRIEND("wx_friend"),
    WX_TIMELINE("wx_timeline"),
    DY_FRIEND("dy_friend"),
    POSTER("poster");

}
