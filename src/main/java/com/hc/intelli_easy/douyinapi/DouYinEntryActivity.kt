/*
 * Receives results from the Douyin open SDK. onCreate and onNewIntent pass the incoming intent to
 * handleIntent with this activity as the handler. The SDK then calls onResp, onReq or
 * onErrorIntent. onResp routes share-to-contact and publish responses to handlers that turn the
 * error code into a success, cancel or fail call on ShareCallbackDispatcher, keyed by the response
 * state. The activity then finishes.
 */
package com.hc.intelli_easy.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.hc.intelli_easy.utils.ShareCallbackDispatcher
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class DouYinEntryActivity : Activity(), IApiEventHandler {

    private lateinit var douYinOpenApi: DouYinOpenApi

    private fun handleContactResponse(response: ShareToContact.Response) {
        // A null state becomes an empty string, so the dispatcher always receives a non-null key.
        val state = response.mState ?: ""
        // 20000 goes to success and 20004 goes to cancel. Every other code is reported as a
        // failure with the SDK's code and message, and a null message becomes an empty string.
        when (response.errorCode) {
            20000 -> ShareCallbackDispatcher.dispatchContactSuccess(state)
            20004 -> ShareCallbackDispatcher.dispatchContactCancel(state)
            else -> ShareCallbackDispatcher.dispatchContactFail(
                state,
                response.errorCode,
                response.errorMsg ?: ""
            )
        }
    }

    private fun handlePublishResponse(response: Share.Response) {
        val state = response.state ?: ""
        // Publish responses use 20013, not 20004, as the cancel code.
        when (response.errorCode) {
            20000 -> ShareCallbackDispatcher.dispatchPublishSuccess(state)
            20013 -> ShareCallbackDispatcher.dispatchPublishCancel(state)
            else -> ShareCallbackDispatcher.dispatchPublishFail(
                state,
                response.errorCode,
                response.errorMsg ?: ""
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // douYinOpenApi is lateinit and is assigned only here, so onNewIntent depends on onCreate
        // having run first.
        douYinOpenApi = DouYinOpenApiFactory.create(this)
        douYinOpenApi.handleIntent(this.intent, this)
    }

    override fun onErrorIntent(intent: Intent?) {
        Toast.makeText(this, "Intent 数据错误", Toast.LENGTH_SHORT).show()
        // No dispatcher callback runs in this case.
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        PushAutoTrackHelper.onNewIntent(this, intent)
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest one, which is then
        // handled the same way as in onCreate.
        this.intent = intent
        douYinOpenApi.handleIntent(this.intent, this)
    }

    override fun onReq(req: BaseReq) {
        // Requests are only logged, and the activity does not finish here.
        Log.e("AAAAAAAAAAAAAA", "onReq:=== $req")
    }

    override fun onResp(resp: BaseResp) {
        Log.e("AAAAAAAAAAAAAA", "onResp: $resp")
        // 发布视频回调（resp instanceof Share.Response）
        if (resp is Share.Response) {
            handlePublishResponse(resp)
        } else if (resp is ShareToContact.Response) {
            // 分享到好友回调 （resp instanceof ShareToContact.Response）
            handleContactResponse(resp)
        }
        // Runs for every response, including types other than the two share responses.
        finish()
    }
}
