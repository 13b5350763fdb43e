/*
 * Wraps a bridge WebView for a host screen. It picks the H5 entry URL, loads it, and forwards
 * lifecycle and user events to the page by evaluating callJSMessage scripts. initWebView must run
 * first to register the AndroidBridge interface and bind the plugin manager, and onDestroy undoes
 * that binding before destroying the view. loadUrl uses the URL given to setWebViewUrl, or
 * homeBaseUrl when none was set, and stamps local file home entries with a _wv_reload timestamp
 * that isSameEffectiveHomeUrl ignores when comparing. onPause and onResume share
 * isEnterBackground, so a resume that follows a pause also hides and re-shows the view.
 */
package com.hc.intelli_easy.webview.handler

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.DeviceUtil
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.bean.CallJSMessage
import com.hc.intelli_easy.webview.bean.CallJsData
import com.hc.intelli_easy.webview.bean.GetAppInfo
import com.hc.intelli_easy.webview.bean.SharePlatform
import com.hc.intelli_easy.webview.global.WebPageListener
import com.hc.intelli_easy.webview.handleMessage.ActionListenerFragment
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImpFragment
import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback
import com.hc.intelli_easy.webview.offline.OfflineHomeUrlResolver
import com.hc.intelli_easy.webview.plugin.WebBridgePluginManager
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

class WebViewHandlerFragment(private val context: Context, private val webView: MyBridgeWebView) {

    companion object {
        /**
         * file 首页入口追加到 query 中的盐值参数名。
         */
        private const val FILE_HOME_RELOAD_QUERY_KEY = "_wv_reload"
        private const val HOME_HASH_ROUTE_PREFIX = "/h5/home"
    }

    /**
     * Public read-only; changed only through setIsHomePage.
     */
    var isHomePage = false
        private set
    /**
     * True from onPause until the next onResume, which reads it to decide on the visibility
     * toggle.
     */
    var isEnterBackground = false
        private set
    /**
     * Empty means no explicit URL, and isHasWaitLoad and loadUrl then fall back to homeBaseUrl().
     */
    private var webViewUrl = ""
    private var actionListener: ActionListenerFragment? = null

    /**
     * Reads the token field of the user JSON stored under flutter.uni_user_v1 in
     * FlutterSharedPreferences. It returns null when the entry is missing or empty, when the JSON
     * has no token, or when parsing throws.
     */
    private fun getToken(): String? {

        try {
            val flutterPrefs: SharedPreferences =
                context.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)

            val userInfoJson = flutterPrefs.getString("flutter.uni_user_v1", "")
            if (!userInfoJson.isNullOrEmpty()) {
                val gson = Gson()
                val userData: JsonObject = gson.fromJson(userInfoJson, JsonObject::class.java)
                val token = userData.get("token")?.asString
                return token
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Android 11 以下或策略为「在线优先」时使用 [NetworkConfig.getBaseH5Url]；
     * 否则由 [OfflineHomeUrlResolver.resolve] 解析。
     */
    private fun homeBaseUrl(): String {
        // Below API 30 (Android 11), the online base URL is used before the fallback policy is
        // even consulted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return NetworkConfig.getBaseH5Url()
        }
        if (OfflineHomeOnlineFallback.shouldPreferOnlineHome(context)) {
            return NetworkConfig.getBaseH5Url()
        }
        return OfflineHomeUrlResolver.resolve(context)
    }

    private fun injectFileHomeDocumentCacheBuster(url: String): String {
        val hashIdx = url.indexOf('#')
        if (hashIdx < 0) {
            return url
        }
        val baseBeforeHash = url.substring(0, hashIdx)
        val withoutStale = removeQueryParameter(baseBeforeHash, FILE_HOME_RELOAD_QUERY_KEY)
        val fragment = url.substring(hashIdx)
        val ts = System.currentTimeMillis()
        // The fragment is appended last, so the parameter lands in the document query and not in
        // the hash route.
        return buildString {
            append(withoutStale)
            append(if (withoutStale.contains('?')) '&' else '?')
            append(FILE_HOME_RELOAD_QUERY_KEY)
            append('=')
            append(ts)
            append(fragment)
        }
    }

    private fun isLocalFileHomeUrl(url: String): Boolean =
        url.startsWith("file:", ignoreCase = true) &&
            url.indexOf('#').let { idx ->
                idx >= 0 && idx < url.length - 1 &&
                    url.regionMatches(idx + 1, HOME_HASH_ROUTE_PREFIX, 0, HOME_HASH_ROUTE_PREFIX.length)
            }

    /**
     * Splits at the first '#', strips _wv_reload from the query on both sides (a hash route can
     * carry its own '?'), then rejoins the parts. An empty trailing '#' is dropped, so "a#" and
     * "a" normalize alike.
     */
    private fun normalizeUrlStripVolatileReload(url: String): String {
        val hashIdx = url.indexOf('#')
        val basePart = if (hashIdx >= 0) url.substring(0, hashIdx) else url
        val hashPart = if (hashIdx >= 0 && hashIdx + 1 < url.length) url.substring(hashIdx + 1) else null
        val baseClean = stripReloadQueryParam(basePart)
        val hashClean = hashPart?.let { stripReloadQueryParam(it) }
        return if (hashClean != null) "$baseClean#$hashClean" else baseClean
    }

    /**
     * Filters the '&'-separated segments by the text before '='. Empty segments are dropped as
     * well, and the '?' disappears when nothing is kept. For example, "p?_wv_reload=1&&y=2" with
     * key _wv_reload gives "p?y=2". Keys are compared exactly, without URL decoding.
     */
    private fun removeQueryParameter(url: String, paramKey: String): String {
        val qIdx = url.indexOf('?')
        if (qIdx < 0) {
            return url
        }
        val path = url.substring(0, qIdx)
        val query = url.substring(qIdx + 1)
        if (query.isEmpty()) {
            return path
        }
        val kept = query.split('&').filter { segment ->
            if (segment.isEmpty()) {
                return@filter false
            }
            val key = segment.substringBefore('=')
            key != paramKey
        }
        return if (kept.isEmpty()) {
            path
        } else {
            path + "?" + kept.joinToString("&")
        }
    }

    /**
     * Same filtering as removeQueryParameter, but the key is fixed to _wv_reload; it is applied to
     * each side of the '#'.
     */
    private fun stripReloadQueryParam(segment: String): String {
        val qIdx = segment.indexOf('?')
        if (qIdx < 0) {
            return segment
        }
        val path = segment.substring(0, qIdx)
        val query = segment.substring(qIdx + 1)
        if (query.isEmpty()) {
            return path
        }
        val kept = query.split('&').filter { part ->
            if (part.isEmpty()) {
                return@filter false
            }
            val key = part.substringBefore('=')
            key != "_wv_reload"
        }
        return if (kept.isEmpty()) {
            path
        } else {
            path + "?" + kept.joinToString("&")
        }
    }

    /**
     * 点击返回键 h5 执行app返回
     */
    fun backPress() {
        // The back key is handed to the page as a backPress action, and the empty callback
        // discards the script result.
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"backPress\"}})") {}
    }

    /**
     * 清除表单数据与历史记录
     */
    fun clearCache() {
        webView.clearFormData()
        webView.clearHistory()
    }

    /**
     * 进入后台
     */
    fun enterBackground() {
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"enterBackground\"}})") {}
    }

    /**
     * 进入前台
     */
    fun enterForeground() {
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"enterForeground\"}})") {}
    }

    /**
     * Each call re-evaluates the API level and the fallback policy, so no home URL is cached.
     */
    fun getHomeBaseUrl(): String {
        return homeBaseUrl()
    }

    /**
     * 对要加载的 h5 URL 进行编码
     */
    interface WebViewUrlEncoder {
        fun encodeUrl(url: String): String
    }

    /**
     * Registers JsCallNativeImpFragment as the page's AndroidBridge object and makes this view the
     * plugin manager's bound one. onDestroy removes the same interface name.
     */
    fun initWebView(
        actionListener: ActionListenerFragment,
        pageListener: WebPageListener,
        chooseFileCallback: MyBridgeWebView.ChooseFileCallback
    ) {
        this.actionListener = actionListener
        webView.setPageListener(pageListener)
        webView.chooseFileCallback = chooseFileCallback
        webView.addJavascriptInterface(
            JsCallNativeImpFragment(context, actionListener, webView),
            "AndroidBridge"
        )
        WebBridgePluginManager.getInstance().bindWebView(webView)
    }

    /**
     * Checks wait_load on the URL that loadUrl would start from, before the cache buster is added.
     * Only the exact value "1" counts, and a parse failure gives false.
     */
    fun isHasWaitLoad(): Boolean {
        val url = if (webViewUrl == "") {
            homeBaseUrl()
        } else {
            webViewUrl
        }
        try {
            return "1" == (Uri.parse(url).getQueryParameter("wait_load"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 两个 URL 是否同一有效入口（忽略 _wv_reload 盐值查询参数）。
     */
    fun isSameEffectiveHomeUrl(canonicalHome: String, currentWebViewUrl: String): Boolean {
        // An empty current URL never matches, even if the home URL would also normalize to empty.
        if (currentWebViewUrl.isEmpty()) {
            return false
        }
        return normalizeUrlStripVolatileReload(canonicalHome) == normalizeUrlStripVolatileReload(currentWebViewUrl)
    }

    /**
     * 加载h5路径
     */
    fun loadUrl(presenter: Any) {
        var url = if (webViewUrl == "") {
            homeBaseUrl()
        } else {
            webViewUrl
        }
        // 本地 file 首页入口追加 _wv_reload 盐值参数
        if (isLocalFileHomeUrl(url)) {
            url = injectFileHomeDocumentCacheBuster(url)
        }
        // File URLs bypass the encoder. Other URLs are encoded only when the presenter implements
        // WebViewUrlEncoder; otherwise they load as built.
        if (!url.startsWith("file:", ignoreCase = true)) {
            (presenter as? WebViewUrlEncoder)?.let { url = it.encodeUrl(url) }
        }
        // The analytics SDK hook receives the same final URL just before the real load.
        JSHookAop.loadUrl(webView, url)
        webView.loadUrl(url)
    }


    /**
     * 页面退出
     */
    fun onDestroy() {
        // The plugin manager is unbound only if it still points at this view, so destroying one
        // screen leaves another view's binding alone. Any exception is printed, and the remaining
        // teardown steps are skipped.
        try {
            WebBridgePluginManager.getInstance().run {
                if (isCurrentWebView(webView)) {
                    unbindWebView()
                }
            }
            webView.removeJavascriptInterface("AndroidBridge")
            webView.chooseFileCallback = null
            webView.clear()
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 页面退到后台
     */
    fun onPause() {
        // The WebView is paused first, then the page is notified, and the flag is set last.
        webView.onPause()
        enterBackground()
        isEnterBackground = true
    }


    /**
     * 页面回到前台
     */
    fun onResume() {
        // Captured before the flag is reset below; otherwise the fact that a pause happened would
        // be lost.
        val needJudgeVersion = isEnterBackground
        webView.onResume()
        enterForeground()
        isEnterBackground = false
        if (needJudgeVersion) {

            // After a pause, the view is made INVISIBLE in one posted task and VISIBLE again in a
            // nested post, so the toggle spans two message-loop turns after onResume returns. A
            // resume without an earlier onPause skips this.
            webView.post {
                val curView = View.INVISIBLE
                webView.visibility = curView
                webView.post { webView.visibility = View.VISIBLE }
            }
        }
    }

    /**
     * 分享渠道全选
     */
    fun selectAllShareItems(selectAllCode: String) {
        // Gson encodes the code as a JSON string literal, escaping any quotes; for example, "1"
        // becomes selectAll:"1".
        val tremp =
            "javascript:callJSMessage({data:{action: \"selectAllShareItems\",parameters:{selectAll:" +
                    Gson().toJson(selectAllCode) +
                    "}}})"
        webView.evaluateJavascript(tremp) {}
    }

    /**
     * 分享渠道
     */
    fun sendPlatformInfo(platform: SharePlatform) {
        // Unlike selectAllShareItems, the code is placed between literal quotes rather than passed
        // through Gson.
        val tremp =
            "javascript:callJSMessage({data:{action: \"userClickShareItem\",parameters:{platform:\"" +
                    platform.code +
                    "\"}}})"
        webView.evaluateJavascript(tremp) {}
    }

    fun setIsHomePage(isHomePage: Boolean) {
        this.isHomePage = isHomePage
    }

    fun setWebViewUrl(url: String) {
        webViewUrl = url
    }

    /**
     * 登录人数据发生变化
     */
    fun userDataChanged() {
        // Form data and history are cleared before the page receives the new user data.
        clearCache()
        val token = SpUtil.getToken()
        val localUser = SpUtil.userData
        // When no user is stored locally, nothing is sent to the page.
        if (localUser != null) {
            // 支持游客
            val getAppInfo = if (TextUtils.isEmpty(SpUtil.token)) {
                GetAppInfo(
                    userName = "",
                    token = "",
                    userId = "",
                    isYouthMode = SpUtil.youthModeToString,
                    deviceId = DeviceUtil.getDeviceIdNoContext(),
                )
            } else {
                GetAppInfo(
                    userName = localUser.nickname,
                    token = token,
                    userId = localUser.id,
                    isYouthMode = SpUtil.youthModeToString,
                )
            }

            val callJSMessage = CallJSMessage(getAppInfo, "userDataChanged")
            val callJsData = CallJsData(callJSMessage)
            // CallJsData wraps the CallJSMessage with action userDataChanged, and its JSON object
            // is passed directly as the script argument.
            val trempInfo = "javascript:callJSMessage(${Gson().toJson(callJsData)})"
            webView.evaluateJavascript(trempInfo) {}
        }
    }
}
