/*
 * Runs network calls for a web view screen through the base class's request helper and an
 * AppNetworkRepository, then passes results to the view or to caller callbacks. Three methods read
 * the stored token first and return early when it is null or empty. A response counts as success
 * only when its code is 200 and its data is non-null. getHomeAd chains two requests: an invitation
 * check runs first, and the ad fetch runs only after it.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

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

    /**
     * Each presenter instance creates its own repository.
     */
    private val networkRepository = AppNetworkRepository()


    fun checkVersion(
        onFailure: () -> Unit = {},
    ) {
        request(
            request = {
                networkRepository.checkVersion()
            },
            onSuccess = {
                if (it.code == 200 && it.data != null) {
                    view?.checkVersionResponse(it.data!!)
                    // The view has already received the data, yet updateType 3 also triggers
                    // onFailure, so callers handle that case through both paths.
                    if (it.data!!.updateType == 3) {
                        onFailure.invoke()
                    }
                } else {
                    onFailure.invoke()
                }
            },
            onFailure = {
                onFailure.invoke()
            })
    }

    fun encodeUrl(url: String) = UrlEncodeUtil.encodeUrl(url)


    fun getAuthorizeCode(onSuccess: (String) -> Unit) {
        val token = SpUtil.token

        // Without a token nothing is requested and onSuccess is never called, so callers get no
        // callback at all.
        if (token.isNullOrEmpty()) {
            return
        }

        // The return URL is the record H5 base plus "?type=1" and is sent together with the fixed
        // value "10".
        request(
            isShowCommonLoading = true,
            request = {
                var returnUrl = NetworkConfig.baseRecordH5Url + "?type=1"
                networkRepository.getAuthorizeCode("10", returnUrl)
            },
            onSuccess = {
                Log.e("AAAAAAAAAAAAAA", "getAuthorizeCode==: " + it.code)
                if (it.code == 200 && it.data != null) {
                    onSuccess.invoke(it.data!!)
                } else if (it.code == 401 || it.code == 602) {
                    // Only codes 401 and 602 end the session; other error codes and transport
                    // failures are dropped without calling onSuccess.
                    JumpFlutterUtils.tokenOutOfDate()
                }
            },
            onFailure = {
            })
    }


    override fun getHomeAd(onSuccess: (HomeAdGeneralItem?) -> Unit) {
        val token = SpUtil.token

        // A missing token skips both requests and never invokes onSuccess, whereas server or
        // network failures below do pass null.
        if (token.isNullOrEmpty()) {
            return
        }

        // 实际获取广告
        val proceedRequest = {
            request(
                isShowCommonLoading = false,
                request = { networkRepository.getHomeAd() },
                onSuccess = {
                    if (it.code == 200 && it.data != null) {
                        onSuccess.invoke(it.data)
                    } else {
                        onSuccess.invoke(null)
                    }
                },
                onFailure = {
                    onSuccess.invoke(null)
                })
        }

        // 首先调用检查是否是被邀请用户的接口
        request(
            isShowCommonLoading = false,
            request = { networkRepository.checkInvited() },
            onSuccess = { checkResult ->
                // 如果invited不为true，才调用获取广告的接口
                val data = checkResult.data
                if (data?.invited != true) {
                    // When invited is true, neither the ad request nor onSuccess runs, so the
                    // caller receives no callback.
                    proceedRequest()
                }
            },
            onFailure = {
                // 检查接口失败时继续获取广告
                proceedRequest()
            }
        )
    }


    /**
     * 获取消息列表红点
     */
    fun getMessagePageList(onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        val token = SpUtil.token
        if (token.isNullOrEmpty()) {
            // Unlike the other token checks, this one reports the missing login to the caller as a
            // localized message.
            onError.invoke(
                GlobalContext.context.getString(R.string.please_login_first)
            )
            return
        }

        request(
            isShowCommonLoading = false,
            request = {
                networkRepository.getMessagePageList()
            },
            onSuccess = {
                if (it.code == 200 && it.data != null) {
                    // Only the first list entry's unreadCount is used, and an empty list or a
                    // missing entry yields 0.
                    val unreadCount = it.data!!.list.firstOrNull()?.unreadCount ?: 0
                    onSuccess.invoke(unreadCount)
                } else {
                    onError.invoke(it.message)
                }
            },
            onFailure = {
                onError.invoke(it)
            }
        )
    }

    fun getRecordUrl(zy_auth_code: String): String {

        // The code is appended as given; for "abc" the result is the base URL followed by
        // "?from=zypt&zy_auth_code=abc".
        return NetworkConfig.baseRecordH5Url + "?from=zypt&zy_auth_code=" + zy_auth_code
    }

    fun updatePushId(registrationID: String) {
        // Fire-and-forget call that sends "1" with the registration ID, and both outcomes are
        // ignored.
        request(
            isShowCommonLoading = false,
            request = { networkRepository.updatePushId("1", registrationID) },
            onSuccess = {

            },
            onFailure = {

            })


    }


    /**
     * 上传音频
     *
     * @param audioFilePath 音频文件地址
     * @param request 打包后的接口参数
     * */
    fun uploadAudio(
        audioFilePath: String,
        request: AudioUploadRequest,
        onSuccess: (String) -> Unit = {},
    ) {
        // The response body is ignored and the outcome reaches the caller as a status string: "0"
        // on success, "1" on failure.
        request(
            isShowCommonLoading = true,
            request = { networkRepository.uploadAudio(audioFilePath, request) },
            onSuccess = {
                onSuccess.invoke("0")
            },
            onFailure = {
                onSuccess.invoke("1")
            })
    }
}
