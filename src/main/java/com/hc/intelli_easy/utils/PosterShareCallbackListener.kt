/*
 * Turns share results into one status string: "1" on success, "-1" on cancel, "0" on failure, and
 * it drops state, code and msg.
 */
package com.hc.intelli_easy.utils

/**
 * 海报分享回调
 */
class PosterShareCallbackListener(
    private val shareCallback: (finishStatus: String) -> Unit,
) : ShareCallbackDispatcher.ContactShareListener {
    override fun onSuccess(state: String) {
        shareCallback.invoke("1")
    }

    override fun onCancel(state: String) {
        shareCallback.invoke("-1")
    }

    override fun onFail(state: String, code: Int, msg: String) {
        shareCallback.invoke("0")
    }
}
