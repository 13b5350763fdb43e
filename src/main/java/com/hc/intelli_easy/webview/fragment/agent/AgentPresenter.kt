/*
 * Loads the tag list for the view and turns a tag's URL into the final tab URL. getTagsList runs
 * only when a token is stored, and it reports an empty list to the view on any failure, so the
 * view is updated either way. resolveTabFinalUrl asks the server for an authorization code only
 * when the tag has a clientId and a token exists. On every path, success, failure or error, it
 * ends by calling onResult with the URL passed through mergePlatformParams.
 */
package com.hc.intelli_easy.webview.fragment.agent

import android.net.Uri
import android.util.Log

import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.network.TagItem
import com.hc.intelli_easy.utils.SpUtil

class AgentPresenter : BasePresenter<AgentContract.View>(), AgentContract.Presenter {

    companion object {
        private const val TAG = "AgentPresenter"

        fun mergePlatformParams(baseUrl: String, zyAuthCode: String?): String {
            val url = baseUrl.trim()
            if (url.isEmpty()) return ""

            // Strips the fragment first, so a '?' inside the fragment is not read as the query.
            val hashIndex = url.indexOf('#')
            val beforeHash = if (hashIndex >= 0) url.substring(0, hashIndex) else url
            val hashPart = if (hashIndex >= 0) url.substring(hashIndex) else ""

            val qIndex = beforeHash.indexOf('?')
            val pathPart = if (qIndex >= 0) beforeHash.substring(0, qIndex) else beforeHash
            val queryPart = if (qIndex >= 0) beforeHash.substring(qIndex + 1) else ""

            // Insertion order keeps the original parameter order. A repeated key collapses to its
            // last value.
            val paramMap = LinkedHashMap<String, String>()
            if (queryPart.isNotEmpty()) {
                queryPart.split('&').forEach { item ->
                    if (item.isNotEmpty()) {
                        val idx = item.indexOf('=')
                        if (idx >= 0) {
                            // Splits on the first '=' only, so a value that itself contains '='
                            // stays whole.
                            paramMap[item.substring(0, idx)] = item.substring(idx + 1)
                        } else {
                            paramMap[item] = ""
                        }
                    }
                }
            }

            // Overwrites any existing "from" value but keeps its original position.
            paramMap["from"] = "zypt"
            // A null or blank code leaves zy_auth_code out entirely.
            val authTrim = zyAuthCode?.trim().orEmpty()
            if (authTrim.isNotEmpty()) {
                paramMap["zy_auth_code"] = authTrim
            }

            return buildString {
                append(pathPart)
                append("?")
                // Keys and values are written as stored, with no URL encoding.
                append(paramMap.entries.joinToString("&") { (k, v) -> "$k=$v" })
                append(hashPart)
            }
        }

        /**
         * Makes an entry URL absolute. An http or https URL is returned trimmed. Any other value
         * is resolved against the scheme, host and port of the agent H5 URL, or against the
         * fallback base if building that throws.
         */
        fun normalizeEntryUrl(url: String?): String {
            var normalizedUrl = url?.trim().orEmpty()
            if (normalizedUrl.isEmpty()) return ""
            if (normalizedUrl.startsWith("http://", ignoreCase = true) ||
                normalizedUrl.startsWith("https://", ignoreCase = true)
            ) {
                return normalizedUrl
            }

            val baseUrl = runCatching {
                val uri = Uri.parse(NetworkConfig.getAgentH5Url())
                buildString {
                    append(uri.scheme)
                    append("://")
                    append(uri.host)
                    // Uri reports -1 when no port is given, so only an explicit port is appended.
                    if (uri.port > 0) {
                        append(":")
                        append(uri.port)
                    }
                }
            }.getOrNull() ?: "https://portal.example"

            normalizedUrl = when {
                normalizedUrl.startsWith("/") -> "$baseUrl$normalizedUrl"
                normalizedUrl.contains(".") -> "https://$normalizedUrl"
                else -> "$baseUrl/$normalizedUrl"
            }

            return normalizedUrl
        }
    }

    private val networkRepository = AppNetworkRepository()

    override fun getTagsList(onSuccess: ((List<TagItem>) -> Unit)?) {
        // Returns before any network call when logged out, so neither the view nor onSuccess is
        // called.
        if (SpUtil.getToken().isNullOrEmpty()) {
            Log.w(TAG, "getTagsList: skip (not logged in)")
            return
        }

        request(
            showLoading = false,
            call = { networkRepository.getTagsList() },
            onSuccess = { response ->
                val tags = response.data
                if (response.code == 200 && tags != null) {
                    view?.onGetTagsListSuccess(tags)
                    // The extra callback runs only on a real success, after the view has been
                    // notified.
                    onSuccess?.invoke(tags)
                } else {
                    Log.w(TAG, "getTagsList failed: code=${response.code}, msg=${response.message}")
                    view?.onGetTagsListSuccess(emptyList())
                }
            },
            onError = { error ->
                Log.e(TAG, "getTagsList error: $error")
                view?.onGetTagsListSuccess(emptyList())
            }
        )
    }

    override fun resolveTabFinalUrl(tag: TagItem, onResult: (String) -> Unit) {
        val baseUrl = tag.url.trim()
        if (baseUrl.isEmpty()) {
            onResult("")
            return
        }
        // Without a clientId or a token, no auth request is made and the base URL gets only the
        // platform params.
        val clientId = tag.clientId?.trim().orEmpty()
        val hasToken = !SpUtil.getToken().isNullOrEmpty()
        if (clientId.isEmpty() || !hasToken) {
            if (clientId.isNotEmpty()) {
                Log.w(TAG, "resolveTabFinalUrl: clientId present but no token, load base url")
            }
            onResult(mergePlatformParams(baseUrl, null))
            return
        }

        request(
            showLoading = false,
            call = { networkRepository.getAuthorizeCode(clientId, baseUrl) },
            onSuccess = { response ->
                val code = response.data
                if (response.code == 200 && !code.isNullOrEmpty()) {
                    Log.i(TAG, "resolveTabFinalUrl: authCode acquired for clientId=$clientId")
                    onResult(mergePlatformParams(baseUrl, code))
                } else {
                    Log.w(TAG, "resolveTabFinalUrl: auth failed code=${response.code}, fallback base url")
                    onResult(mergePlatformParams(baseUrl, null))
                }
            },
            onError = { error ->
                Log.e(TAG, "resolveTabFinalUrl: auth request error: $error, fallback base url")
                onResult(mergePlatformParams(baseUrl, null))
            }
        )
    }
}
