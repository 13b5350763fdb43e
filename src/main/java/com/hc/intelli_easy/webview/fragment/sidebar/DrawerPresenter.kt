/*
 * Backs a sidebar drawer: it loads the user's sessions with the first page of history sessions,
 * pages more history by cursor, sends delete, rename and agent-config requests, and passes each
 * result to the attached view. The paging state (cursor, more flag, loading flag and generation
 * counter) is shared by getSessionList and loadMoreHistorySessions. getSessionList resets that
 * state and bumps the generation, so a load-more started earlier discards its result. It also
 * builds H5 URLs and fetches an authorize code for a caller-supplied callback.
 */
package com.hc.intelli_easy.webview.fragment.sidebar

import android.util.Log
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.network.AgentConfigItem
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import java.net.URLEncoder

class DrawerPresenter : BasePresenter<DrawerContract.View>(), DrawerContract.Presenter {

    private val networkRepository = AppNetworkRepository()

    companion object {
        // Also marks the end of history: a page of 20 items means more may follow, while a page of
        // 19 sets hasMoreHistory to false.
        private const val PAGE_SIZE = 20
    }

    /**
     * Paging cursor, the sessionId of the last history item loaded; null requests the first page.
     */
    private var lastHistorySessionId: String? = null
    private var hasMoreHistory = true
    private var isLoadingMore = false
    /**
     * Incremented on each refresh; a load-more captures it and drops its response if it changed
     * meanwhile.
     */
    private var historyGeneration = 0

    override fun getSessionList() {
        // Without a stored token nothing is requested and the view is not updated.
        if (SpUtil.token.isNullOrEmpty()) return
        lastHistorySessionId = null
        hasMoreHistory = true
        // isLoadingMore is not reset here, so a load-more already in flight still blocks new ones
        // until its callback runs.
        historyGeneration++
        request(
            showLoading = false,
            call = {
                val myData = networkRepository.getSessionList()
                val historyResponse = networkRepository.getHistorySessionList(null, PAGE_SIZE)
                
                lastHistorySessionId = historyResponse.data.lastOrNull()?.sessionId
                hasMoreHistory = historyResponse.data.size >= PAGE_SIZE
                
                Pair(
                    myData.data, historyResponse.data
                )
            },
            onSuccess = {
                view?.showSessionList(it.first, it.second)
            },
            onError = {
                Log.e("AAAAAAAAAAAAAA", "getSessionList: $it")
                if (it.contains("401") or it.contains("602")) {
                    // An error text containing 401 or 602 is treated as an expired login: the
                    // drawer closes and token expiry is handled. Any other error shows two empty
                    // lists.
                    view?.errorCloseDrawer()
                    JumpFlutterUtils.tokenOutOfDate()
                } else {
                    view?.showSessionList(mutableListOf(), mutableListOf())
                }
            })
    }

    override fun loadMoreHistorySessions() {
        // Allows only one page request at a time, and none after a short page has been seen.
        if (isLoadingMore) {
            Log.d("DrawerPresenter", "loadMoreHistorySessions skipped: isLoadingMore=$isLoadingMore")
            return
        }
        if (!hasMoreHistory) {
            Log.d("DrawerPresenter", "loadMoreHistorySessions skipped: hasMoreHistory=$hasMoreHistory")
            return
        }
        isLoadingMore = true
        // Captured now so the callback can tell whether a refresh happened while this page was
        // loading.
        val cursor = lastHistorySessionId
        val generation = historyGeneration
        // The success callback clears isLoadingMore before the generation check, so a stale
        // response still frees the flag. An empty page keeps the old cursor.
        val job = request(
            showLoading = false,
            call = {
                networkRepository.getHistorySessionList(cursor, PAGE_SIZE)
            },
            onSuccess = { response ->
                isLoadingMore = false
                if (generation != historyGeneration) return@request
                val list = response.data
                lastHistorySessionId = list.lastOrNull()?.sessionId ?: lastHistorySessionId
                hasMoreHistory = list.size >= PAGE_SIZE
                Log.d("DrawerPresenter", "loadMoreHistorySessions success: cursor=$cursor, size=${list.size}, hasMore=$hasMoreHistory")
                view?.onLoadMoreHistorySessions(list, hasMoreHistory)
            },
            onError = {
                isLoadingMore = false
                Log.e("DrawerPresenter", "loadMoreHistorySessions error: $it")
                view?.onLoadMoreHistoryError(it)
            }
        )
        // Clears the flag when request returns null, so later load-more calls are not blocked.
        if (job == null) {
            isLoadingMore = false
            Log.d("DrawerPresenter", "loadMoreHistorySessions: job is null, isLoadingMore reset")
        }
    }

    override fun deleteSession(sessionId: String) {
        request(showLoading = true, call = {
            networkRepository.deleteSession(sessionId)
        }, onSuccess = {
            view?.onDeleteSessionSuccess()
        }, onError = {
            view?.onDeleteSessionError(it)
        })
    }

    override fun batchDeleteSessions(sessionIds: List<String>) {
        // On success the view gets the ids the response reports as deleted, or an empty list when
        // data or deleted is null. This can differ from sessionIds.
        request(showLoading = true, call = {
            networkRepository.batchDeleteSessions(sessionIds)
        }, onSuccess = {
            view?.onBatchDeleteSessionsSuccess(it.data?.deleted ?: emptyList())
        }, onError = {
            view?.onBatchDeleteSessionsError(it)
        })
    }

    override fun updateSessionTitle(sessionId: String, title: String) {
        // On success the view receives the requested id and title, not values read from the
        // response.
        request(showLoading = true, call = {
            networkRepository.updateSessionTitle(sessionId, title)
        }, onSuccess = {
            view?.onUpdateSessionTitleSuccess(sessionId, title)
        }, onError = {
            view?.onUpdateSessionTitleError(it)
        })
    }

    override fun getAgentConfigList(onSuccess: ((List<AgentConfigItem>) -> Unit)?) {
        request(
            showLoading = false,
            call = {
                networkRepository.getAgentConfigList()
            },
            onSuccess = { response ->
                if (response.code == 200 && response.data != null) {
                    // Only code 200 with non-null data counts as success. The view is told before
                    // the optional callback, and any other response sends its message to the error
                    // path.
                    view?.onGetAgentConfigListSuccess(response.data)
                    onSuccess?.invoke(response.data)
                } else {
                    view?.onGetAgentConfigListError(response.message)
                }
            },
            onError = {
                view?.onGetAgentConfigListError(it)
            }
        )
    }

    fun getGeneralLinkUrl(sessionId: String): String {
        // Joined with "&", so baseH5Url is expected to already carry a query string; sessionId is
        // inserted without encoding.
        return "${NetworkConfig.baseH5Url}&sessionId=${sessionId}"
    }

    fun getLinkUrl(sessionId: String): String {
        return "${NetworkConfig.basePrivacy}/h5/chat?sessionId=${sessionId}"
    }

    /**
     * 构建带 zy_auth_code 和 from=zypt 的 H5 链接
     */
    fun buildUrlWithAuthCode(baseUrl: String?, authCode: String?): String? {
        // A null or empty base gives null. The auth code is added only when non-empty, and
        // from=zypt is always added.
        if (baseUrl.isNullOrEmpty()) return null
        val params = mutableListOf<String>()
        if (!authCode.isNullOrEmpty()) {
            params.add("zy_auth_code=${authCode}")
        }
        params.add("from=zypt")
        // Example: base "page" with code "c" gives "page?zy_auth_code=c&from=zypt", while
        // "page?p=1" with no code gives "page?p=1&from=zypt".
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl$separator${params.joinToString("&")}"
    }

    /**
     * Form-encodes with UTF-8, so a space becomes "+".
     */
    private fun encodeURL(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    /**
     * Does nothing without a token. onSuccess runs only for code 200 with non-null data; errors
     * and other codes reach no callback.
     */
    fun getAuthorizeCode(redirect: String, clientId: String, onSuccess: (String) -> Unit) {
        if (SpUtil.token.isNullOrEmpty()) return
        request(
            showLoading = true,
            call = {
                networkRepository.getAuthorizeCode(clientId, redirect)
            },
            onSuccess = {
                if (it.code != 200 || it.data == null) return@request
                onSuccess(it.data)
            },
            onError = {
            }
        )
    }
}
