package com.hc.intelli_easy.webview.offline

import com.google.gson.annotations.SerializedName

/**
 * 离线配置数据；`switch` 为 `"1"` 时首页可使用本地离线包。
 */
data class OfflineConfigData(
    /** 服务端 JSON 字段名 `switch` */
    val switch: String? = null,
    val packageUrl: String? = null,
    val sign: String? = null,
    val version: String? = null,
    @SerializedName("forceUpdate") val forceUpdate: String? = null,
    /** 版本说明 */
    val updateContent: OfflineUpdateContent? = null,
)
