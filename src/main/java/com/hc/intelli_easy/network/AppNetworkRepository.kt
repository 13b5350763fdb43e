/*
 * Wraps the app's backend calls so that each suspend function runs its request on Dispatchers.IO.
 * Most methods pass through to one of two service instances built by NetworkConfig and return its
 * ApiResponse unchanged, so request exceptions reach the caller. There are two exceptions:
 * impression reports swallow every error, and the SSO lookup turns failures into a Result.
 * Session-history calls go to the second service instance, with date windows computed from the
 * device clock. Image and audio uploads skip both services and send hand-built multipart requests
 * through a fresh OkHttpClient, parsing the reply with Gson.
 */
package com.hc.intelli_easy.network

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.AudioUploadRequest
import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.OfflineConfigRequest
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class AppNetworkRepository {

    /**
     * Default service instance, used by every call below except the session calls and the two
     * uploads.
     */
    private val apiService = NetworkConfig.createService(AppApiService::class.java)
    /**
     * Built with createService's extra flag set to true; session listing, deletion and title
     * updates go through this instance.
     */
    private val apiServiceH5 = NetworkConfig.createService(AppApiService::class.java, true)

    /**
     * A new client is made on each upload call, with 30-second connect, read and write timeouts;
     * any interceptors on the service instances do not apply here, so the upload methods add their
     * own headers.
     */
    private fun createOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    suspend fun getPosts(): ApiResponse<List<Post>> = withContext(Dispatchers.IO) {
        apiService.getPosts()
    }

    suspend fun getUser(id: Int): ApiResponse<User> = withContext(Dispatchers.IO) {
        apiService.getUser(id)
    }

    /**
     * Both arguments are packed into an UpdatePushIdRequest body rather than sent as separate
     * parameters.
     */
    suspend fun updatePushId(type: String, registrationID: String): ApiResponse<Any> = withContext(Dispatchers.IO) {
        apiService.updatePushId(UpdatePushIdRequest(type, registrationID))
    }

    /**
     * 获取版本信息
     */
    suspend fun getVersionInfo(): ApiResponse<VersionInfoResponse> = withContext(Dispatchers.IO) {
        apiService.getVersionInfo()
    }

    /**
     * 获取消息分页列表
     */
    suspend fun getMessagePageList(): ApiResponse<MessagePageListResponse> = withContext(Dispatchers.IO) {
        // Sends a default-constructed request, so the page settings come from
        // MessagePageListRequest's defaults.
        apiService.getMessagePageList(MessagePageListRequest())
    }

    /**
     * 检查是否被邀请
     */
    suspend fun checkInvited(): ApiResponse<CheckInvitedResponse> = withContext(Dispatchers.IO) {
        apiService.checkInvited()
    }

    /**
     * 获取智能体配置列表
     */
    suspend fun getAgentConfigList(): ApiResponse<List<AgentConfigItem>> = withContext(Dispatchers.IO) {
        apiService.getAgentConfigList()
    }

    /**
     * 获取授权码
     */
    suspend fun getAuthorizeCode(clientId: String, redirectUri: String): ApiResponse<String> = withContext(Dispatchers.IO) {
        apiService.getAuthorizeCode(clientId, redirectUri)
    }

    /**
     * 获取中秋插画 URL
     */
    suspend fun getMidAutumnUrl(): ApiResponse<MidAutumnUrlResponse> = withContext(Dispatchers.IO) {
        apiService.getMidAutumnUrl()
    }

    /**
     * 获取中秋节弹窗配置
     */
    suspend fun getMidAutumnPopup(): ApiResponse<MidAutumnPopupResponse> = withContext(Dispatchers.IO) {
        apiService.getMidAutumnPopup()
    }

    /**
     * App首页广告弹窗
     */
    suspend fun getHomeAd(): ApiResponse<HomeAdGeneralItem> = withContext(Dispatchers.IO) {
        apiService.getHomeAd()
    }

    /**
     * 广告弹窗展示上报
     */
    suspend fun reportHomeAdImpression(
        popupId: String,
        popupTitle: String,
        popupType: String
    ) {
        // Any exception from the report is caught and dropped, so this function returns normally
        // whether or not the server recorded the impression.
        withContext(Dispatchers.IO) {
            try {
                apiService.reportHomeAdImpression(
                    HomeAdReportRequest(popupId, popupTitle, popupType)
                )
            } catch (e: Exception) {
                // 上报失败不阻塞用户
            }
        }
    }

    /**
     * 检查版本更新
     */
    suspend fun checkVersion(): ApiResponse<VersionCheckResponse> = withContext(Dispatchers.IO) {
        // The request body is default-constructed; the caller supplies no version data.
        apiService.checkVersion(VersionCheckRequest())
    }

    /**
     * 获取资源包版本信息
     */
    suspend fun getOfflineConfig(request: OfflineConfigRequest): ApiResponse<OfflineConfigData> = withContext(Dispatchers.IO) {
        apiService.offlineConfig(request)
    }

    /**
     * 获取历史会话列表（分页加载）
     * 结束日期固定为8天前，从 2000-01-01 开始，默认 pageSize=20
     */
    suspend fun getHistorySessionList(
        lastSessionId: String? = null,
        pageSize: Int = 20
    ): SessionListResponse = withContext(Dispatchers.IO) {
        // 固定结束日期为8天前
        val calendar = Calendar.getInstance()
        // DAY_OF_YEAR arithmetic rolls back across month and year boundaries, so eight days before
        // the first of a month lands in the previous month.
        calendar.add(Calendar.DAY_OF_YEAR, -8)
        // The pattern yields zero-padded strings in the same shape as the fixed start date
        // "2000-01-01".
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val eDate = sdf.format(calendar.time)
        // lastSessionId is passed as the cursor; null asks for the first page, and a later page
        // passes the last id it received.
        apiServiceH5.getSessionList(
            startDate = "2000-01-01",
            endDate = eDate,
            cursorId = lastSessionId,
            pageSize = pageSize
        )
    }

    /**
     * 获取标签列表
     */
    suspend fun getTagsList(): ApiResponse<List<TagItem>> = withContext(Dispatchers.IO) {
        apiService.getTagsList()
    }

    /**
     * 首页卡片的单点登录跳转地址；请求失败时为 failure
     */
    suspend fun getHomeSsoRedirectUrl(clientId: String): Result<SsoRedirectResponse?> = withContext(Dispatchers.IO) {
        // Reading .data inside runCatching turns thrown request errors into Result.failure, while
        // a successful reply with no data gives success(null).
        runCatching { apiService.getHomeSsoRedirectUrl(clientId).data }
    }

    /**
     * 获取最近7天的会话列表
     */
    suspend fun getSessionList(): SessionListResponse = withContext(Dispatchers.IO) {
        // The end date is formatted before the calendar is moved, so it is today; swapping these
        // steps would shift both dates back seven days.
        val calendar = Calendar.getInstance()
        val eDate = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
        // The start becomes today minus 7, one day after the today-minus-8 end used by
        // getHistorySessionList, so the two windows sit on adjacent days.
        calendar.add(Calendar.DAY_OF_YEAR, -7)
        val sDate = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)
        // pageSize is omitted, so the service method's own default applies.
        apiServiceH5.getSessionList(
            startDate = sDate,
            endDate = eDate,
            cursorId = null
        )
    }

    suspend fun deleteSession(sessionId: String): ApiResponse<Any> = withContext(Dispatchers.IO) {
        apiServiceH5.deleteSession(sessionId)
    }

    suspend fun batchDeleteSessions(sessionIds: List<String>): ApiResponse<BatchDeleteResponse> = withContext(Dispatchers.IO) {
        apiServiceH5.batchDeleteSessions(sessionIds)
    }

    suspend fun updateSessionTitle(sessionId: String, title: String): ApiResponse<Any> = withContext(Dispatchers.IO) {
        apiServiceH5.updateSessionTitle(sessionId, UpdateTitleRequest(title))
    }

    suspend fun uploadImage(imageFile: File, token: String? = null): ApiResponse<Any> = withContext(Dispatchers.IO) {
        val client = createOkHttpClient()
        // The single part is named "files" and is always labelled image/jpeg, whatever the file's
        // real format.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "files",
                imageFile.name,
                imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            )
            .build()
        val requestBuilder = Request.Builder()
            .url(NetworkConfig.baseUpdatePic)
            .post(requestBody)
        // Without a token the request goes out with no Authorization header.
        if (token != null) {
            requestBuilder.addHeader("Authorization", "Bearer $token")
        }
        // execute() blocks the IO thread until the reply arrives; connection errors and timeouts
        // are thrown to the caller instead of becoming an ApiResponse.
        val response = client.newCall(requestBuilder.build()).execute()
        if (response.isSuccessful) {
            val gson = Gson()
            // The body is parsed as a raw ApiResponse, so data holds Gson's generic maps and
            // lists; an absent body yields a synthetic code 0 success.
            response.body?.string()?.let { gson.fromJson(it, ApiResponse::class.java) as ApiResponse<Any> }
                ?: ApiResponse(code = 0, message = "上传成功", data = null)
        } else {
            response.close()
            // A non-2xx status becomes code 1 with the HTTP reason phrase, not an exception.
            ApiResponse(code = 1, message = "上传失败: ${response.message}", data = null)
        }
    }

    // 获取音频文件的 MIME 类型
    private fun getAudioContentType(fileName: String): String {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return when (extension) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "aac" -> "audio/aac"
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            else -> "audio/*"
        }
    }

    /**
     * Unlike uploadImage, the target URL and token come from the request object, not
     * NetworkConfig.
     */
    suspend fun uploadAudio(audioFilePath: String, request: AudioUploadRequest): ApiResponse<Any> = withContext(Dispatchers.IO) {
        val client = createOkHttpClient()
        val audioFile = File(audioFilePath)
        // The audio goes in part "file", next to a plain text part carrying the session id.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                audioFile.name,
                audioFile.asRequestBody(getAudioContentType(audioFile.name).toMediaTypeOrNull())
            )
            .addFormDataPart("sessionId", request.requestBody.sessionId)
            .build()
        val requestBuilder = Request.Builder()
            .url(request.requestUrl)
            .post(requestBody)
        // The token is sent unconditionally in a "token" header, not as a Bearer Authorization
        // header.
        requestBuilder.addHeader("token", request.requestHeader.token)
        requestBuilder.addHeader("Content-Type", "multipart/form-data")
        val response = client.newCall(requestBuilder.build()).execute()
        // The reply is handled exactly as in uploadImage: a parsed body, a code 0 fallback when
        // the body is absent, or code 1 on an HTTP error.
        if (response.isSuccessful) {
            val gson = Gson()
            response.body?.string()?.let { gson.fromJson(it, ApiResponse::class.java) as ApiResponse<Any> }
                ?: ApiResponse(code = 0, message = "上传成功", data = null)
        } else {
            response.close()
            ApiResponse(code = 1, message = "上传失败: ${response.message}", data = null)
        }
    }
}
