/*
 * Plain hardware device record; isNew defaults to false and imageUrl may be null.
 */
package com.hc.intelli_easy.webview.bean

data class HardwareDevice(
    val id: String,
    val name: String,
    val description: String,
    val isNew: Boolean = false,
    val imageUrl: String? = null
)
