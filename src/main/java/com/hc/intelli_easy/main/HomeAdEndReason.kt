package com.hc.intelli_easy.main

/** 全局弹窗拉取结束原因 */
enum class HomeAdEndReason {
    /** 无更多弹窗 */
    NONE_MORE_POPUPS,
    /** 网络失败 */
    NETWORK_ERROR
}
