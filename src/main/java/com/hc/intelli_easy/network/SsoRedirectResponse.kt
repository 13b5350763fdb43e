package com.hc.intelli_easy.network

/**
 * 单点登录跳转地址
 */
data class SsoRedirectResponse(
    val url: String? = null
)
