package com.hc.intelli_easy.utils

import android.app.Activity

/**
 * 简化的支付回调扩展方法
 */
fun AliPayHelper.payWithSimpleCallback(
    activity: Activity,
    orderInfo: String,
    onSuccess: (String, String) -> Unit = { _, _ -> },
    onFailed: (String, String) -> Unit = { _, _ -> },
    onError: (String) -> Unit = {},
    onCancel: (String, String) -> Unit = { _, _ -> }
) {
    // Every callback defaults to a no-op, so callers pass only the outcomes they care about.
    pay(activity, orderInfo, object : AliPayHelper.PayCallback {
        override fun onSuccess(result: String, memo: String) = onSuccess(result, memo)
        override fun onFailed(reason: String, memo: String) = onFailed(reason, memo)
        override fun onError(error: String) = onError(error)
        override fun onCancel(reason: String, memo: String) = onCancel(reason, memo)
        // The processing status has no matching lambda, so it is dropped here.
        override fun onProcessing(result: String, memo: String) {

        }
    })
}
