package com.hc.intelli_easy.utils

import android.webkit.WebView
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @brief 分享回调分发器（统一管理底层分享回调并分发给监听者）
 */
object ShareCallbackDispatcher {

    // ==================== 内部分发（通知调用方） ====================

    /**
     * @brief 【内部】分发发布分享成功回调
     * @param state 分享标识
     */
    internal fun dispatchPublishSuccess(state: String) {
        // Listeners run synchronously on the calling thread, in registration order. The publish and
        // contact loops walk the live list, so their listeners must not register or unregister from
        // inside a callback; the WeChat list is copied on write, so a WeChat listener may leave.
        publishListeners.forEach { it.onSuccess(state) }
    }

    /**
     * @brief 【内部】分发发布分享失败回调
     * @param state 分享标识
     * @param errCode 错误码
     * @param msg 错误信息
     */
    internal fun dispatchPublishFail(state: String, errCode: Int, msg: String) {
        publishListeners.forEach { it.onFail(state, errCode, msg) }
    }

    /**
     * @brief 【内部】分发发布分享取消回调
     * @param state 分享标识
     */
    internal fun dispatchPublishCancel(state: String) {
        publishListeners.forEach { it.onCancel(state) }
    }

    /**
     * @brief 【内部】分发联系人分享成功回调
     * @param state 分享标识
     */
    internal fun dispatchContactSuccess(state: String) {
        contactListeners.forEach { it.onSuccess(state) }
    }

    /**
     * @brief 【内部】分发联系人分享失败回调
     * @param state 分享标识
     * @param errCode 错误码
     * @param msg 错误信息
     */
    internal fun dispatchContactFail(state: String, errCode: Int, msg: String) {
        contactListeners.forEach { it.onFail(state, errCode, msg) }
    }

    /**
     * @brief 【内部】分发联系人分享取消回调
     * @param state 分享标识
     */
    internal fun dispatchContactCancel(state: String) {
        contactListeners.forEach { it.onCancel(state) }
    }

    /**
     * @brief 【内部】分发微信分享成功回调
     */
    internal fun dispatchWxSuccess() {
        // These events carry no share identifier, so every registered listener receives every
        // event.
        wxShareListeners.forEach { it.onSuccess() }
    }

    /**
     * @brief 【内部】分发微信分享失败回调
     * @param errCode 错误码
     * @param msg 错误信息
     */
    internal fun dispatchWxFail(errCode: Int, msg: String) {
        wxShareListeners.forEach { it.onFail(errCode, msg) }
    }

    /**
     * @brief 【内部】分发微信分享取消回调
     */
    internal fun dispatchWxCancel() {
        wxShareListeners.forEach { it.onCancel() }
    }

    // ==================== 发布分享 ====================

    interface PublishShareListener {
        /**
         * 分享发布成功
         * @param peerId 分享标识
         */
        fun onSuccess(peerId: String)
        /**
         * 分享发布失败
         * @param peerId 分享标识
         * @param errCode 错误码
         * @param errMsg 错误信息
         */
        fun onFail(peerId: String, errCode: Int, errMsg: String)
        /**
         * 分享发布取消
         * @param peerId 分享标识
         */
        fun onCancel(peerId: String)
    }

    /**
     * The state string given to dispatch reaches the listener as peerId. When no listeners are
     * registered, dispatch does nothing.
     */
    private val publishListeners = mutableListOf<PublishShareListener>()

    /**
     * @brief 注册发布分享监听器
     * @param listener 监听器实现
     */
    fun registerPublishListener(listener: PublishShareListener) {
        // Duplicates are not filtered. A listener added twice is called twice per event, and one
        // unregister removes only one copy.
        publishListeners.add(listener)
    }

    /**
     * @brief 取消注册发布分享监听器
     * @param listener 监听器实现
     */
    fun unregisterPublishListener(listener: PublishShareListener) {
        // Removal matches by equals. Removing a listener that was never added does nothing.
        publishListeners.remove(listener)
    }

    // ==================== 联系人分享 ====================

    interface ContactShareListener {
        /**
         * 分享成功
         * @param peerId 分享标识
         */
        fun onSuccess(peerId: String)
        /**
         * 分享失败
         * @param peerId 分享标识
         * @param errCode 错误码
         * @param errMsg 错误信息
         */
        fun onFail(peerId: String, errCode: Int, errMsg: String)
        /**
         * 分享取消
         * @param peerId 分享标识
         */
        fun onCancel(peerId: String)
    }

    private val contactListeners = mutableListOf<ContactShareListener>()

    /**
     * @brief 注册联系人分享监听器
     * @param listener 监听器实现
     */
    fun registerContactListener(listener: ContactShareListener) {
        contactListeners.add(listener)
    }

    /**
     * @brief 取消注册联系人分享监听器
     * @param listener 监听器实现
     */
    fun unregisterContactListener(listener: ContactShareListener) {
        contactListeners.remove(listener)
    }

    // ==================== 微信分享 ====================

    interface WxShareListener {
        /**
         * 微信分享成功
         */
        fun onSuccess()
        /**
         * 微信分享失败
         * @param errCode 错误码
         * @param errMsg 错误信息
         */
        fun onFail(errCode: Int, errMsg: String)
        /**
         * 微信分享取消
         */
        fun onCancel()
    }

    private val wxShareListeners = CopyOnWriteArrayList<WxShareListener>()

    /**
     * @brief 注册微信分享监听器
     * @param listener 监听器实现
     */
    fun registerWxShareListener(listener: WxShareListener) {
        wxShareListeners.add(listener)
    }

    /**
     * @brief 取消注册微信分享监听器
     * @param listener 监听器实现
     */
    fun unregisterWxShareListener(listener: WxShareListener) {
        wxShareListeners.remove(listener)
    }


    interface MediaDownloadListener {
        fun onSuccess(fileName: String)
        fun onFail(msg: String)
    }

    /**
     * @brief 为一次保存到相册的请求生成监听器，结果以 callbackName({code, msg, fileName}) 回传 H5
     * @param callbackName H5 回调名
     * @param webView 回传结果的 WebView
     */
    fun registerMediaDownloadListener(callbackName: String, webView: WebView): MediaDownloadListener =
        object : MediaDownloadListener {
            override fun onSuccess(fileName: String) =
                answer(JSONObject().put("code", "1").put("msg", "保存成功").put("fileName", fileName))

            override fun onFail(msg: String) = answer(JSONObject().put("code", "0").put("msg", msg))

            private fun answer(result: JSONObject) {
                webView.post { webView.evaluateJavascript("$callbackName($result)") {} }
            }
        }
}
