/*
 * Turns PublishShareListener results into one string callback: success sends "1", failure "0" and
 * cancel "-1". The state, error code and message are not passed on.
 */
package com.hc.intelli_easy.utils

import kotlin.Unit

class PosterShareListener : ShareCallbackDispatcher.PublishShareListener {
    private val shareCallback: (String) -> Unit

    constructor(shareCallback: (String) -> Unit) {
        this.shareCallback = shareCallback
    }

    override fun onSuccess(state: String) {
        shareCallback("1")
    }

    override fun onFail(state: String, code: Int, msg: String) {
        shareCallback("0")
    }

    override fun onCancel(state: String) {
        shareCallback("-1")
    }
}
