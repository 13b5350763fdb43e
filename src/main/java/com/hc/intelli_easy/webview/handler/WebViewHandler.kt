package com.hc.intelli_easy.webview.handler

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.DeviceUtil
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.bean.CallJSMessage
import com.hc.intelli_easy.webview.bean.CallJsData
import com.hc.intelli_easy.webview.bean.GetAppInfo
import com.hc.intelli_easy.webview.global.WebPageListener
import com.hc.intelli_easy.webview.handleMessage.ActionListener
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImp
import com.hc.intelli_easy.webview.offline.OfflineHomeOnlineFallback
import com.hc.intelli_easy.webview.offline.OfflineHomeUrlResolver
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

/**
 * WebView 核心操作类
 * 负责 WebView 初始化、生命周期管理和JS 调用 Android 的接口注册
 */
class WebViewHandler(
    private val context: Context,
    private val webView: MyBridgeWebView
) {
    private var actionListener: ActionListener? = null
    // 当前加载地址
    private var webViewUrl = ""
    // 是否进入了后台
    private var isEnterBackground = false
    // 当前页面是否是首页
    private var isHomePage = false

    /**
     * Reads the user JSON from the FlutterSharedPreferences store and returns its "token" member.
     * A missing or empty entry returns null, and so does any exception, such as JSON that is not
     * an object or a token that cannot be read as a string.
     */
    private fun getToken(): String? {
        try {
            val sp = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )

            val userJson = sp.getString("flutter.uni_user_v1", "")

            if (!userJson.isNullOrEmpty()) {
                val userObject = Gson().fromJson(
                    userJson,
                    JsonObject::class.java
                )

                return userObject.get("token")?.asString
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * 初始化 WebView，设置监听、注册 JS Bridge 和原生交互接口
     */
    fun initWebView(
        actionListener: ActionListener,
        pageListener: WebPageListener,
        chooseFileCallback: MyBridgeWebView.ChooseFileCallback
    ) {
        // 设置 JS 交互监听
        this.actionListener = actionListener
        // 设置 WebView 生命周期监听
        webView.setPageListener(pageListener)
        // 设置选择文件回调
        webView.chooseFileCallback = chooseFileCallback

        // 添加 JS 调用原生接口
        val jsCallNative = JsCallNativeImp(context, actionListener)
        // The bridge gets the WebView before it is exposed to the page. The name "AndroidBridge"
        // must match the one removed in onDestroy.
        jsCallNative.setPluginWebView(webView)
        webView.addJavascriptInterface(jsCallNative, "AndroidBridge")
    }

    // 忽略 _wv_reload 参数后比较两个首页地址是否等效
    fun isSameEffectiveHomeUrl(canonicalHome: String, currentWebViewUrl: String): Boolean {
        // An empty current URL never matches, even when the canonical home is also empty.
        if (currentWebViewUrl.isEmpty()) return false
        return normalizeUrlStripVolatileReload(canonicalHome) ==
            normalizeUrlStripVolatileReload(currentWebViewUrl)
    }

    // Android 11 以下返回线上 H5；否则优先离线首页，需要时回退到线上 H5。
    fun getHomeBaseUrl(): String = homeBaseUrl()

    private fun homeBaseUrl(): String {
        // Below API 30 the online H5 URL is returned without asking the fallback or the resolver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return NetworkConfig.getBaseH5Url()
        }
        return if (OfflineHomeOnlineFallback.shouldPreferOnlineHome(context)) {
            NetworkConfig.getBaseH5Url()
        } else {
            OfflineHomeUrlResolver.resolve(context)
        }
    }

    /** 为 file:// 首页在哈希前拼接时间戳参数，使每次加载绕过 WebView 的磁盘缓存。 */
    private fun injectFileHomeDocumentCacheBuster(url: String): String {
        val hashIdx = url.indexOf('#')
        // A URL without '#' is returned unchanged, so only hash-routed pages get a timestamp.
        if (hashIdx < 0) return url
        val pathAndQuery = url.substring(0, hashIdx)
        val withoutOld = removeQueryParameter(pathAndQuery, FILE_HOME_RELOAD_QUERY_KEY)
        val frag = url.substring(hashIdx)
        val tick = System.currentTimeMillis()
        val sep = if (withoutOld.contains('?')) '&' else '?'
        return "$withoutOld${sep}${FILE_HOME_RELOAD_QUERY_KEY}=$tick$frag"
    }

    private fun removeQueryParameter(pathAndQuery: String, queryKey: String): String {
        val qIdx = pathAndQuery.indexOf('?')
        if (qIdx < 0) return pathAndQuery
        val base = pathAndQuery.substring(0, qIdx)
        val query = pathAndQuery.substring(qIdx + 1)
        if (query.isEmpty()) return base
        // Keys are compared on the text before '=', so "_wv_reload" with no value is also removed.
        // Empty segments are dropped, which turns "a=1&&b" into "a=1&b".
        val kept = query.split('&').filter { it.isNotEmpty() && it.substringBefore('=') != queryKey }
        return if (kept.isEmpty()) base else "$base?${kept.joinToString("&")}"
    }

    // 分别去掉路径部分和哈希部分中的 _wv_reload 参数
    private fun normalizeUrlStripVolatileReload(url: String): String {
        val hashIdx = url.indexOf('#')
        val beforeHash = if (hashIdx >= 0) url.substring(0, hashIdx) else url
        // A trailing '#' with nothing after it gives a null hash part, so "x#" normalizes to "x".
        val afterHash = if (hashIdx >= 0 && hashIdx + 1 < url.length) url.substring(hashIdx + 1) else null
        val strippedBase = stripReloadQueryParam(beforeHash)
        val strippedHash = afterHash?.let { stripReloadQueryParam(it) }
        return if (strippedHash != null) "$strippedBase#$strippedHash" else strippedBase
    }

    /**
     * This applies the same filtering to whichever part it is given, so a query inside the hash
     * route such as "/h5/home?_wv_reload=3" is cleaned as well.
     */
    private fun stripReloadQueryParam(urlFragmentAndQuery: String): String {
        val idx = urlFragmentAndQuery.indexOf('?')
        if (idx < 0) return urlFragmentAndQuery
        val path = urlFragmentAndQuery.substring(0, idx)
        val query = urlFragmentAndQuery.substring(idx + 1)
        if (query.isEmpty()) return path
        val kept = query.split('&').filter {
            it.isNotEmpty() && it.substringBefore('=') != FILE_HOME_RELOAD_QUERY_KEY
        }
        return if (kept.isEmpty()) path else "$path?${kept.joinToString("&")}"
    }

    private fun isLocalFileHomeUrl(url: String): Boolean {
        if (!url.startsWith("file:", ignoreCase = true)) return false
        val hash = url.indexOf('#')
        if (hash < 0 || hash >= url.length - 1) return false
        // This is a prefix match, so "/h5/homepage" also counts as the home route. A URL with no
        // hash, or with an empty hash, is rejected.
        return url.regionMatches(hash + 1, HOME_HASH_ROUTE_PREFIX, 0, HOME_HASH_ROUTE_PREFIX.length)
    }

    /**
     * presenter can be any object, but it only changes the URL when it implements
     * WebViewUrlEncoder.
     */
    fun loadUrl(presenter: Any) {
        var load = if (webViewUrl == "") {
            homeBaseUrl()
        } else {
            webViewUrl
        }
        // file:// 首页用 _wv_reload 打破磁盘缓存。
        if (isLocalFileHomeUrl(load)) {
            load = injectFileHomeDocumentCacheBuster(load)
        }
        if (
            !load.startsWith("file:", ignoreCase = true) &&
            presenter is WebViewUrlEncoder
        ) {
            load = presenter.encodeUrl(load)
        }
        // The URL is handed to the analytics hook before the real load.
        JSHookAop.loadUrl(webView, load)
        webView.loadUrl(load)
    }

    // 当前地址是否需要显示启动页
    fun isHasWaitLoad(): Boolean {
        // The same home URL is used as in loadUrl, but without the timestamp. Android's Uri reads
        // only the query before '#', so a wait_load inside the hash route is not seen. Only the
        // exact value "1" returns true.
        val tempUrl = webViewUrl.ifEmpty {
            homeBaseUrl()
        }

        return try {
            val uri = Uri.parse(tempUrl)
            val waitLoad = uri.getQueryParameter("wait_load")

            waitLoad == "1"
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 清除 WebView 表单数据和历史记录
     */
    fun clearCache() {
        // Only form data and back/forward history are cleared. The resource cache is not touched.
        webView.clearFormData()
        webView.clearHistory()
    }

    /**
     * 销毁 WebView，清理资源和 JS Bridge
     */
    fun onDestroy() {
        try {
            // The bridge and the file callback are detached before the view is cleared and
            // destroyed. Any exception is logged and swallowed.
            webView.removeJavascriptInterface("AndroidBridge")
            webView.chooseFileCallback = null
            webView.clear()
            webView.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 页面暂停时调用，触发 JS 的 enterBackground 方法
     */
    fun onPause() {
        // The page is notified after the WebView is paused, and the flag is set after the
        // notification.
        webView.onPause()
        // 触发 js enterBackground
        enterBackground() // 调用JS的方法
        // 记录当前在后台
        isEnterBackground = true
    }

    /**
     * 页面恢复时调用，触发 JS 的 enterForeground 方法
     */
    fun onResume() {
        webView.onResume()

        // 触发 js enterForeground
        enterForeground() // 调用JS的方法
        // 记录当前在前台
        isEnterBackground = false
    }

    // 是否进入了后台
    fun isEnterBackground(): Boolean {
        return isEnterBackground
    }

    // 是否是首页
    fun isHomePage(): Boolean = isHomePage

    fun setWebViewUrl(url: String) {
        webViewUrl = url
    }

    fun setIsHomePage(isHomePage: Boolean) {
        this.isHomePage = isHomePage
    }

    /**
     * 触发 JS 的后退事件，调用 JS 中的 backPress 方法
     */
    fun backPress() {
        // The result callback is empty, so whatever the page returns, or any failure when
        // callJSMessage is missing, is ignored.
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"backPress\"}})") { }
    }

    /**
     * 触发 JS 的进入后台事件
     */
    fun enterBackground() {
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"enterBackground\"}})") { }
    }

    /**
     * 触发 JS 的进入前台事件
     */
    fun enterForeground() {
        webView.evaluateJavascript("javascript:callJSMessage({data:{action: \"enterForeground\"}})") { }
    }

    /**
     * 通知 JS 用户数据已变更，触发 JS 的 userDataChanged 方法
     */
    fun userDataChanged() {
        // The history is cleared before the new user data is pushed.
        clearCache()

        // The choice between the two payloads reads SpUtil.token, while the token actually sent
        // comes from SpUtil.getToken().
        val token = SpUtil.getToken()
        val userData = SpUtil.userData

        // When userData is null, nothing is sent to the page.
        if (userData != null) {
            val callJSMessage: CallJSMessage
            if (TextUtils.isEmpty(SpUtil.token)) {
                // The logged-out payload blanks the nickname, token and userId but still carries
                // the youth-mode flag and the device id.
                val sendUserData = GetAppInfo(
                    "",
                    "",
                    userId = "",
                    isYouthMode = SpUtil.youthModeToString,
                    deviceId = DeviceUtil.getDeviceIdNoContext()
                )

                callJSMessage = CallJSMessage(sendUserData, "userDataChanged")
            } else {
                val sendUserData = GetAppInfo(
                    userData.nickname,
                    token,
                    userId = userData.id,
                    isYouthMode = SpUtil.youthModeToString,
                    deviceId = DeviceUtil.getDeviceIdNoContext()
                )

                val message = CallJSMessage(
                    sendUserData,
                    "userDataChanged"
                )

                callJSMessage = message
            }

            val callJsData = CallJsData(callJSMessage)
            // The Gson JSON is inserted as the object-literal argument of callJSMessage.
            val json = Gson().toJson(callJsData)
            val load = "javascript:callJSMessage($json)"
            webView.evaluateJavascript(load) {
            }
        }
    }

    /** 宿主在加载前对首页 URL 做额外编码（如 Flutter 原生字符串插值时需 encode）。 */
    fun interface WebViewUrlEncoder {
        /**
         * Because this is a fun interface, a lambda can be passed as the presenter to loadUrl.
         */
        fun encodeUrl(url: String): String
    }

    /**
     * Both keys are shared by the cache-busting, normalizing and home-detection helpers.
     */
    companion object {

        // file:// 首页防缓存使用的查询参数名
        private const val FILE_HOME_RELOAD_QUERY_KEY = "_wv_reload"

        // 首页哈希路由前缀
        private const val HOME_HASH_ROUTE_PREFIX = "/h5/home"
    }
}
