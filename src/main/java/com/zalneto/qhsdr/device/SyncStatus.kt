package com.zalneto.qhsdr.device

/**
 * Failure states use negative values; all others are positive.
 */
enum class SyncStatus(val value: Int) {
    START(1), // 启动
    PROGRESS(2), // 进行中
    COMPLETE(3), // 完成
    ERROR(-10), // 失败
    CANCEL(-11), // 取消
}
