/*
 * Maps ContactShareListener outcomes to the given callback as "1" for success, "0" for failure and
 * "-1" for cancel. The state, code and message arguments are ignored.
 */
package com.hc.intelli_easy.utils

import kotlin.Unit

class ShareContactListener : ShareCallbackDispatcher.ContactShareListener {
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
