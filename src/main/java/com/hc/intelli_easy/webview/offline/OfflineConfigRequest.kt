package com.hc.intelli_easy.webview.offline

/**
 * 离线配置请求体，上报客户端版本号。
 */
data class OfflineConfigRequest(
    val version: String,
)
