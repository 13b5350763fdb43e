package com.hc.intelli_easy.webview.bean

/**
 * H5 Web Storage 数据实体。
 *
 * - key: 存储键
 * - value: 存储值
 */
data class H5StorageKeyValue(
    val key: String? = null,
    val value: String? = null
)
