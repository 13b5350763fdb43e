/*
 * Wraps the web view screen's network calls, sending each one through the inherited request helper
 * with a loading flag, a request lambda and success and error handlers. Results go back through
 * callbacks the caller supplies, except version info, which is pushed to the attached view.
 * Several methods read the stored token first and send nothing when it is missing. getHomeAd
 * chains two calls: it checks the invitation status, and only fetches the ad when the user is not
 * invited or that check fails. The remaining helpers build or encode URLs locally.
 */
package com.hc.intelli_easy.webview.activity

import android.util.Log
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UrlEncodeUtil
import com.hc.intelli_easy.webview.bean.AudioUploadRequest

class WebViewPresenter : BasePresenter<WebViewContract.View>(), WebViewContract.Presenter {

    private val networkRepository = AppNetworkRepository()

    fun uploadAudio(audioFilePath: String, request: AudioUploadRequest, onSuccess: (String) -> Unit = {}) {
        // The callback gets a status string instead of data: "0" when the request helper reports
        // success, whatever the response code, and "1" when it reports an error.
        request(true, { networkRepository.uploadAudio(audioFilePath, request) }, { onSuccess("0") }, { onSuccess("1")})
    }

    /**
     * 获取授权码
     * @param onSuccess 成功回调
     */
    fun getAuthorizeCode(onSuccess: (code: String) -> Unit) {
        val token = SpUtil.getToken()
        // With no token nothing is sent and onSuccess never fires, so the caller gets no signal
        // either way.
        if (!token.isNullOrEmpty()) {
            request(loading = true,
                request = {networkRepository.getAuthorizeCode("10", NetworkConfig.baseRecordH5Url + "?type=1")},
                onSuccess = {
                        Log.e("AAAAAAAAAAAAAA","getAuthorizeCode==: " + (it.code),)
                    if (it.code == 200 && it.data != null) {
                        onSuccess(it.data)
                    }  else if (it.code == 401 || it.code == 602) {
                        JumpFlutterUtils.tokenOutOfDate()
                    }
                },
                onError = {
                })
        }
    }

    override fun getHomeAd(onSuccess: (data: HomeAdGeneralItem?) -> Unit) {
        val token = SpUtil.getToken()
        // Returning here means onSuccess is never called, unlike the other failure paths, which
        // pass null.
        if (token.isNullOrEmpty()) return
        
        // Both branches of the invitation check share this local function, so each path that
        // reaches it ends in exactly one onSuccess call.
        fun proceedRequest() =
            request(loading = false,
                request = { networkRepository.getHomeAd() },
                onSuccess = {
                    if (it.code == 200 && it.data != null) {
                        onSuccess(it.data)
                    } else {
                        onSuccess(null)
                    }
                },
                onError = {
                    onSuccess(null)
                })

        // 先检查是否已被邀请，如果在邀请流程中则不触发广告检查
        request(loading = false,
            request = { networkRepository.checkInvited() },
            onSuccess = { check ->
                if (check.data?.invited == true) {
                    // 在邀请流程中，不触发广告检查
                } else {
                    // Reached when invited is false or the check returned no data.
                    proceedRequest()
                }
            },
            onError = {
                // 出错时继续正常流程
                proceedRequest()
            })
    }

    /**
     * 检查更新
     */
    fun checkVersion(onFailure: () -> Unit = {}) {
        request(loading = false,
            request = { networkRepository.checkVersion() },
            onSuccess = {
                if (it.code == 200 && it.data != null) {
                    view?.checkVersionResponse(it.data)
                    // The view has already received the data, but updateType 3 also takes the
                    // failure path.
                    if (it.data.updateType == 3) {
                        onFailure()
                    }
                } else {
                    onFailure()
                }
            },
            onError = {
                onFailure()
            })
    }

    /**
     * 获取未读消息数量
     */
    fun getMessagePageList(onSuccess: (listSize: Int) -> Unit, onError: (msg: String) -> Unit) {
        val token = SpUtil.getToken()
        if (token.isNullOrEmpty()) {
            // The caller gets the localized login message without any request being sent.
            onError(GlobalContext.context.getString(R.string.please_login_first))
            return
        }
        request(loading = false,
            request = { networkRepository.getMessagePageList() },
            onSuccess = {
                if (it.code == 200 && it.data != null) {
                    // Only the first list entry's unread count is used, and an empty list gives 0.
                    val value = it.data.list.firstOrNull()?.unreadCount ?: 0
                    onSuccess(value)
                } else {
                    onError(it.message)
                }
            },
            onError = {
                onError(it)
            })
    }

    /**
     * 获取录音 H5 页面地址
     *
     * @return 完整的 H5 页面地址
     */
    fun getRecordUrl(zy_auth_code: String):String {
        // The code is appended as given. For example, "abc" yields the base URL followed by
        // "?from=zypt&zy_auth_code=abc".
        return NetworkConfig.baseRecordH5Url + "?from=zypt"+"&zy_auth_code="+zy_auth_code
    }

    /**
     * 更新用户 pushId
     */
    fun updatePushId(registrationID: String) {
        // Both handlers are empty, so the caller never learns whether the update succeeded or
        // failed.
        request(loading = false,
            request = { networkRepository.updatePushId("1",registrationID) },
            onSuccess = {
            },
            onError = {
            })
    }
    
    /**
     * URL编码处理
     * @param url 原始URL
     * @return 编码后的URL
     */
    fun encodeUrl(url: String): String {
        return UrlEncodeUtil.encodeUrl(url)
    }

}
