/*
 * Runs the main screen's network calls through one repository, using the base class's request
 * helper, and passes results to the view or to callbacks supplied by the caller. Several calls
 * read the stored token first and stop early when it is missing. The home ad flow chains two
 * requests: an invitation check, then the ad fetch, which runs only when the user is not invited
 * or the check failed. The mid-autumn popup call also starts a separate prefetch that stores a
 * jump URL in SP, whatever the popup request returns.
 */
package com.hc.intelli_easy.main

import android.util.Log
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.ApiResponse
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.MidAutumnPopupResponse
import com.hc.intelli_easy.network.MidAutumnUrlResponse
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UrlEncodeUtil
import com.hc.intelli_easy.webview.bean.AudioUploadRequest

class MainPresenter : BasePresenter<MainContract.View>(), MainContract.Presenter {

    companion object {
        private const val TAG = "MainPresenter"
    }

    /**
     * Every request in this presenter goes through this single repository instance.
     */
    private val networkRepository = AppNetworkRepository()

    /**
     * 已登录则静默请求中秋跳转页 URL 并写入 SP；返回的 url 为空则不写入。
     */
    private fun prefetchMidAutumnUrlIfLoggedIn() {
        // With no token there is nothing to fetch and no callback to notify, so the method only
        // logs and returns.
        if (SpUtil.getToken().isNullOrEmpty()) {
            Log.i(TAG, "prefetchMidAutumnUrlIfLoggedIn: skip (not logged in)")
            return
        }
        request(
            toast = false,
            call = { networkRepository.getMidAutumnUrl() },
            onSuccess = { resp: ApiResponse<MidAutumnUrlResponse> ->
                if (resp.code == 200) {
                    // takeIf turns an empty string into null, so both a null url and "" take the
                    // else branch and any value already stored under kMidAutumnJumpUrl stays as it
                    // is.
                    val url = resp.data?.url?.takeIf { it.isNotEmpty() }
                    if (url != null) {
                        SpUtil.putString("kMidAutumnJumpUrl", url)
                        Log.i(TAG, "prefetchMidAutumnUrlIfLoggedIn: saved url to kMidAutumnJumpUrl")
                    } else {
                        Log.w(TAG, "prefetchMidAutumnUrlIfLoggedIn: url empty, skip save")
                    }
                } else {
                    Log.w(TAG, "prefetchMidAutumnUrlIfLoggedIn: code=${resp.code}")
                }
            },
            onError = { msg: String ->
                Log.w(TAG, "prefetchMidAutumnUrlIfLoggedIn failed: $msg")
            }
        )
    }

    /**
     * onFailure runs on a non-200 code, on null data, on a request error, and also when updateType
     * is 3.
     */
    fun checkVersion(onFailure: () -> Unit = {}) {
        request(
            call = { networkRepository.checkVersion() },
            onSuccess = { response ->
                if (response.code == 200 && response.data != null) {
                    view?.checkVersionResponse(response.data)
                    // For updateType 3 the view has already received the data before onFailure
                    // runs, so both happen.
                    if (response.data.updateType == 3) {
                        onFailure.invoke()
                    }
                } else {
                    onFailure.invoke()
                }
            },
            onError = {
                onFailure.invoke()
            }
        )
    }

    fun encodeUrl(url: String): String {
        return UrlEncodeUtil.encodeUrl(url)
    }

    /**
     * onSuccess runs only on code 200 with non-null data; with no token the method returns without
     * calling any callback.
     */
    fun getAuthorizeCode(onSuccess: (String) -> Unit) {
        val token: String? = SpUtil.getToken()
        if (token.isNullOrEmpty()) {
            return
        }
        request(
            toast = true,
            call = { networkRepository.getAuthorizeCode("10", NetworkConfig.baseRecordH5Url + "?type=1") },
            onSuccess = {
                Log.e("AAAAAAAAAAAAAA", "getAuthorizeCode==: ${it.code}")
                if (it.code == 200) {
                    if (it.data != null) {
                        onSuccess.invoke(it.data)
                    }
                } else if (it.code == 401 || it.code == 602) {
                    // Codes 401 and 602 go to token-expiry handling; any other code, and any
                    // request error, is ignored.
                    JumpFlutterUtils.tokenOutOfDate()
                }
            },
            onError = { }
        )
    }

    /**
     * Every branch here ends with exactly one call to either onSuccess or onEnd: no token,
     * invited, non-200 or null data give NONE_MORE_POPUPS, and a failed ad fetch gives
     * NETWORK_ERROR.
     */
    override fun getHomeAd(
        onSuccess: (HomeAdGeneralItem) -> Unit,
        onEnd: (HomeAdEndReason) -> Unit,
    ) {
        if (SpUtil.getToken().isNullOrEmpty()) {
            Log.i(TAG, "getHomeAd: skip (not logged in)")
            onEnd.invoke(HomeAdEndReason.NONE_MORE_POPUPS)
            return
        }
        // This is a local function so that both the success and the error branch of checkInvited
        // can start the same ad request.
        fun proceedRequest() {
            request(
                toast = false,
                call = { networkRepository.getHomeAd() },
                onSuccess = { response ->
                    if (response.code == 200 && response.data != null) {
                        Log.i(TAG, "getHomeAd: success, popupId=${response.data.popupId}")
                        onSuccess.invoke(response.data)
                    } else {
                        Log.w(TAG, "getHomeAd: non-200 or null data, code=${response.code}")
                        onEnd.invoke(HomeAdEndReason.NONE_MORE_POPUPS)
                    }
                },
                onError = { msg ->
                    Log.e(TAG, "getHomeAd network error: $msg")
                    onEnd.invoke(HomeAdEndReason.NETWORK_ERROR)
                }
            )
        }
        // Check invitation status before showing popups
        request(
            toast = false,
            call = { networkRepository.checkInvited() },
            onSuccess = { checkResult ->
                if (checkResult.data?.invited == true) {
                    Log.i(TAG, "getHomeAd: skip, invited=true")
                    onEnd.invoke(HomeAdEndReason.NONE_MORE_POPUPS)
                } else {
                    // A failed invitation check does not block the ad; it still proceeds.
                    proceedRequest()
                }
            },
            onError = {
                Log.w(TAG, "getHomeAd: checkInvited failed, proceed anyway")
                proceedRequest()
            }
        )
    }

    /**
     * Reports the unread count of the first list entry; without a token it reports the localized
     * "please login first" message through onError.
     */
    fun getMessagePageList(
        onSuccess: (Int) -> Unit,
        onError: (String) -> Unit,
    ) {
        val token: String? = SpUtil.getToken()
        if (token.isNullOrEmpty()) {
            onError.invoke(GlobalContext.getContext().getString(R.string.please_login_first))
            return
        }
        request(
            toast = false,
            call = { networkRepository.getMessagePageList() },
            onSuccess = {
                if (it.code == 200 && it.data != null) {
                    // An empty list or a null unreadCount both give 0; for example, a first entry
                    // with unreadCount 5 gives 5.
                    onSuccess.invoke(it.data.list.firstOrNull()?.unreadCount ?: 0)
                } else {
                    onError.invoke(it.message)
                }
            },
            onError = { onError.invoke(it) }
        )
    }

    /**
     * The prefetch and the popup query are separate requests, so the popup callback does not
     * depend on whether the URL was saved.
     */
    override fun getMidAutumnPopup(onSuccess: (MidAutumnPopupResponse) -> Unit) {
        // 已登录即拉取中秋跳转 URL 并预置到 SP
        prefetchMidAutumnUrlIfLoggedIn()

        // 查询中秋弹窗，有图片地址才回调
        request(
            toast = false,
            call = { networkRepository.getMidAutumnPopup() },
            onSuccess = { response ->
                val data = response.data
                if (response.code == 200 && !data?.imageUrl.isNullOrEmpty()) {
                    data?.let { onSuccess.invoke(it) }
                }
            },
            onError = { }
        )
    }

    fun getRecordUrl(zy_auth_code: String): String {
        // The auth code is placed into the query as given; for example, "abc" gives
        // baseRecordH5Url?from=zypt&zy_auth_code=abc.
        return "${NetworkConfig.baseRecordH5Url}?from=zypt&zy_auth_code=${zy_auth_code}"
    }

    fun updatePushId(registrationID: String) {
        request(
            toast = false,
            call = { networkRepository.updatePushId("1", registrationID) },
            onSuccess = { },
            onError = { }
        )
    }

    /**
     * The result comes back through onSuccess as a string flag: "0" when the upload succeeds and
     * "1" on error.
     */
    fun uploadAudio(
        audioFilePath: String,
        request: AudioUploadRequest,
        onSuccess: (String) -> Unit = {},
    ) {
        // The parameter named request hides the base class method, so the call needs this. to
        // reach it.
        this.request(
            toast = true,
            call = { networkRepository.uploadAudio(audioFilePath, request) },
            onSuccess = { onSuccess.invoke("0") },
            onError = { onSuccess.invoke("1") }
        )
    }
}
