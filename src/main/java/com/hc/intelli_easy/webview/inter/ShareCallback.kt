package com.hc.intelli_easy.webview.inter

import com.hc.intelli_easy.webview.bean.ShareConversation
import com.hc.intelli_easy.webview.bean.SharePlatform
import com.hc.intelli_easy.webview.bean.SharePlatforms

interface ShareCallback {

    /**
     * 开始生成分享图片
     * @param url 分享图片的地址
     * @param sharePlatforms 分享平台
     */
    fun startShareSession(url: String?, sharePlatforms: SharePlatforms?)

    /**
     * Both flags come in one call, so each update gives the full item state at once.
     */
    fun updateShareItemStatus(isShared: Boolean, isRegenerated: Boolean)

    /**
     *  关闭分享海报页面
     */
    fun closeSharePosterModel()

    /**
     * 分享当前对话
     *  @param conversation   分享的当前会话
     *  @param sharePlatform  分享平台
     */
    fun shareSessionWithUrl(conversation: ShareConversation, sharePlatform: SharePlatform?)
}
