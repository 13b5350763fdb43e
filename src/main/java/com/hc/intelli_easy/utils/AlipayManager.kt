/*
 * Keeps one lazily created manager that registers the payment SDK and initialises AliPayHelper
 * once, tracking that in a flag callers can read.
 */
package com.hc.intelli_easy.utils

import android.content.Context

import com.alipay.sdk.app.AlipayApi

/**
 * 支付宝管理器，管理支付宝相关功能
 */
class AlipayManager private constructor() {

    // 标记是否已初始化
    private var initialized = false

    // 单例模式
    companion object {
        private val INSTANCE: AlipayManager by lazy {
            AlipayManager()
        }

        fun getInstance(): AlipayManager {
            return INSTANCE
        }
    }

    /**
     * 默认初始化方法
     */
    fun init(context: Context) {
        // 避免重复初始化
        if (!initialized) {
            // 初始化支付宝 SDK
            AlipayApi.registerApp(context, "YOUR_ALIPAY_APP_ID")
            // 初始化支付帮助类
            AliPayHelper.init(false)
            // Set only after both calls return, so a throwing call leaves it false and a later
            // init retries.
            initialized = true
        }
    }

    fun isInitialized(): Boolean{
      return  initialized
    }
}
