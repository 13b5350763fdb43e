/*
 * Declares the app's HTTP endpoints as Retrofit suspend functions, called from coroutines. Most
 * results are wrapped in ApiResponse, so callers check code and a nullable data field.
 * getSessionList is the exception and returns SessionListResponse directly. Every path is
 * relative, with no leading "/", so it resolves beneath the base URL's last path segment instead
 * of replacing it. getSessionList pages by cursor: a null cursorId is left out of the query, and
 * pageSize defaults to 20 for Kotlin callers.
 */
package com.hc.intelli_easy.network

import com.hc.intelli_easy.webview.offline.OfflineConfigData
import com.hc.intelli_easy.webview.offline.OfflineConfigRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * GET, POST, PUT and DELETE are all used. Several POST endpoints take no body and act as plain
 * queries.
 */
interface AppApiService {

    /**
     * Plain GET endpoints. getUser puts the id into the path, for example userId 7 gives
     * "users/7".
     */
    @GET("posts")
    suspend fun getPosts(): ApiResponse<List<Post>>

    @GET("users/{id}")
    suspend fun getUser(@Path("id") userId: Int): ApiResponse<User>

    /**
     * 获取授权码
     * @param clientId 应用唯一标识
     * @param redirectUri 授权回调地址
     * @return 授权码
     */
    @GET("api/oauth2/getAuthorizeCode")
    suspend fun getAuthorizeCode(
        @Query("clientId") clientId: String,
        @Query("redirectUri") redirectUri: String
    ): ApiResponse<String>

    /**
     * The whole id list is serialized as the request body rather than passed as repeated query
     * values.
     */
    @POST("api/session/batch-delete")
    suspend fun batchDeleteSessions(@Body sessionIds: List<String>): ApiResponse<BatchDeleteResponse>

    /**
     * The session id goes into the path and the new title into the body. The response data is
     * untyped, since callers only need the envelope.
     */
    @PUT("api/session/{sessionId}/title")
    suspend fun updateSessionTitle(
        @Path("sessionId") sessionId: String,
        @Body request: UpdateTitleRequest
    ): ApiResponse<Any>

    @DELETE("api/session/{session}")
    suspend fun deleteSession(@Path("session") sessionId: String): ApiResponse<Any>

    /**
     * 获取会话列表（游标分页）
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param cursorId 游标ID
     * @param pageSize 每页大小，默认20
     * @return 会话列表响应
     */
    @GET("api/session/list1")
    suspend fun getSessionList(
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String,
        @Query("cursorId") cursorId: String? = null,
        @Query("pageSize") pageSize: Int = 20
    ): SessionListResponse

    /**
     * 检查应用版本
     * @param request 版本检查请求
     * @return 版本检查响应
     */
    @POST("api/appVersion/check-version")
    suspend fun checkVersion(@Body request: VersionCheckRequest): ApiResponse<VersionCheckResponse>

    /**
     * 获取应用版本信息
     * @return 应用版本信息
     */
    @POST("api/appVersion/get-version-info")
    suspend fun getVersionInfo(): ApiResponse<VersionInfoResponse>

    /**
     * 获取智能体配置
     * @return 智能体配置
     */
    @POST("agentConfig/listAgentCodeName")
    suspend fun getAgentConfigList(): ApiResponse<List<AgentConfigItem>>


    /**
     * 获取离线化配置
     */
    @POST("api/appVersion/offlineConfig")
    suspend fun offlineConfig(@Body request: OfflineConfigRequest): ApiResponse<OfflineConfigData>

    /**
     * 获取首页广告
     */
    @POST("api/home-ad-general")
    suspend fun getHomeAd():ApiResponse<HomeAdGeneralItem>

    /**
     * 上报首页广告
     */
    @POST("api/home-ad-report")
    suspend fun reportHomeAdImpression(@Body request: HomeAdReportRequest): ApiResponse<Any>

    /**
     * 查询中秋节节日入口链接
     */
    @POST("api/mid-autumn-url")
    suspend fun getMidAutumnUrl(): ApiResponse<MidAutumnUrlResponse>

    /**
     * 查询中秋节日全局弹窗
     */
    @POST("api/mid-autumn-popup")
    suspend fun getMidAutumnPopup(): ApiResponse<MidAutumnPopupResponse>

    /**
     * 检查当前用户是否是被邀请用户
     */
    @POST("api/userCompanyRelation/checkInvited")
    suspend fun checkInvited(): ApiResponse<CheckInvitedResponse>

    /**
     * 分页获取通知消息列表
     */
    @POST("api/notify/message/pageList")
    suspend fun getMessagePageList(
        @Body request: MessagePageListRequest
    ): ApiResponse<MessagePageListResponse>

    /** 上报推送渠道返回的设备标识到业务服务端 */
    @POST("api/user/updatePushId")
    suspend fun updatePushId(@Body request: UpdatePushIdRequest): ApiResponse<Any>

    /** 智能体页的标签列表 */
    @POST("api/tag/list")
    suspend fun getTagsList(): ApiResponse<List<TagItem>>

    /** 首页卡片 clientId 对应的单点登录跳转地址 */
    @GET("api/oauth2/getSsoRedirectUrl")
    suspend fun getHomeSsoRedirectUrl(@Query("clientId") clientId: String): ApiResponse<SsoRedirectResponse>
}
