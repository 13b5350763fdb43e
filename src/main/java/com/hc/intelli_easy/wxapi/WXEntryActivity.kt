/*
 * Creation and later re-delivery both pass the intent to the SDK's handleIntent with this activity
 * as handler. The screen closes after a request or a response callback.
 */
package com.hc.intelli_easy.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.hc.intelli_easy.utils.ShareCallbackDispatcher
import com.hc.intelli_easy.utils.WeChatShareManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat returns share results here; they go on to the listeners registered with
 * ShareCallbackDispatcher.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatShareManager.getInstance().getApi(this).handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest delivery.
        setIntent(intent)
        WeChatShareManager.getInstance().getApi(this).handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are not processed; the screen just closes.
     */
    override fun onReq(req: BaseReq?) = finish()

    /**
     * A null response, or any code other than success or user cancel, is reported as a failure. A
     * null response is sent with ERR_COMM and an empty message.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> ShareCallbackDispatcher.dispatchWxSuccess()
            BaseResp.ErrCode.ERR_USER_CANCEL -> ShareCallbackDispatcher.dispatchWxCancel()
            else -> ShareCallbackDispatcher.dispatchWxFail(resp?.errCode ?: BaseResp.ErrCode.ERR_COMM, resp?.errStr.orEmpty())
        }
        finish()
    }
}
