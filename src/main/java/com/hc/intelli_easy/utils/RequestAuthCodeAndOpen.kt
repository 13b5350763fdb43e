/*
 * Asks the repository for an auth code and merges it into the platform URL. When the response is
 * not code 200 or carries no code, it merges null instead. It then switches to the Main dispatcher
 * to open the second web page, unless the Activity is finishing or destroyed.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.util.Log

import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.webview.fragment.agent.AgentPresenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 请求换取授权码（authcode）并打开二级WebView。
 *
 * 该函数通过 getAuthorizeCode 获取 authcode，并成功时将其合并到 platformurl 作为最终加载地址，
 * 失败时使用原始 platformurl 作为兜底地址继续打开 WebView。
 * 在主线程安全点（Main Dispatcher）执行打开跳转。
 *
 * What：请求授权码并在成功时合并到平台URL后打开二级WebView。
 * Param：repo 网络仓库；clientId 客户端ID；redirectUri 回调地址；baseUrl 平台基础URL；safeContext 安全上下文；agentName 二级页标题。
 * Return：无返回（协程内部执行）。
 */
internal suspend fun requestAuthCodeAndOpen(
    repo: AppNetworkRepository,
    clientId: String,
    redirectUri: String,
    baseUrl: String,
    safeContext: Context,
    agentName: String
) {
    try {
        val authRes = repo.getAuthorizeCode(clientId = clientId, redirectUri = redirectUri)
        val authCode = authRes.data
        // Both conditions are required: for example, code 200 with empty data "" still takes the
        // fallback branch.
        val finalUrl = if (authRes.code == 200 && !authCode.isNullOrEmpty()) {
            AgentPresenter.mergePlatformParams(baseUrl, authCode)
                .also { Log.i("DialogUtils", "requestAuthCodeAndOpen: authCode ok, finalUrl=" + it) }
        } else {
            Log.w("DialogUtils", "requestAuthCodeAndOpen: authCode failed code=" + authRes.code + ", fallback base url")
            AgentPresenter.mergePlatformParams(baseUrl, null)
        }
        // Opening the page runs on Main, and the Activity state is checked here because the
        // Activity may have closed while the request was pending.
        withContext(Dispatchers.Main) {
            if (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed)) {
                Log.w("DialogUtils", "requestAuthCodeAndOpen: Activity destroyed, skip open")
                return@withContext
            }
            DialogUtils.openSecondWeb(safeContext, finalUrl, agentName, "2")
        }
    } catch (e: Exception) {
        // Failures from the request, the merge or the first open attempt all land here, so the
        // page is still opened with the URL merged without a code.
        Log.e("DialogUtils", "requestAuthCodeAndOpen error: " + e.message + ", fallback base url")
        withContext(Dispatchers.Main) {
            if (safeContext is Activity && (safeContext.isFinishing || safeContext.isDestroyed)) {
                return@withContext
            }
            DialogUtils.openSecondWeb(safeContext, AgentPresenter.mergePlatformParams(baseUrl,null), agentName, "2")
        }
    }
}
