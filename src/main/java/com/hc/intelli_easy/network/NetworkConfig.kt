/*
 * Keeps mutable endpoint URLs and builds shared OkHttp and Retrofit clients on demand, caching
 * them in nullable fields that init clears so the next access rebuilds them with the new settings.
 * Each request on the cached client passes the logging interceptor and then the header
 * interceptor, which adds version, device and token headers read at request time. createService
 * chooses between two Retrofit instances that share one client. The logging level is fixed when
 * the lazy interceptor is first used, so init should run before the first request.
 */
package com.hc.intelli_easy.network

import android.content.pm.PackageManager
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.utils.DeviceUtil
import com.hc.intelli_easy.utils.SpUtil
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络层配置中心
 * 负责管理BaseURL、OkHttpClient、Retrofit实例、拦截器等网络配置
 */
object NetworkConfig {

    // ========== 基础配置 ==========
    @get:JvmName("baseApi") var baseApi: String = "https://app-host.example/user-service/"
    @get:JvmName("baseH5Url") var baseH5Url: String = "https://app-host.example/h5/home?wait_load=1"
    @get:JvmName("baseUpdatePic") var baseUpdatePic: String = "https://app-host.example/ai-service/files/upload"
    @get:JvmName("basePrivacy") var basePrivacy:String="https://app-host.example"
    /**
     * Base URL for the second Retrofit instance used by createService when isM5H is true; it can
     * be set only through init.
     */
    private var baseH5API:String="https://app-host.example/ai-service/"
    @get:JvmName("baseRecordH5Url") var baseRecordH5Url:String="https://notes-host.example/#/entry"
    private var agentH5Url:String="https://app-host.example/h5/feature-list?wait_load=1"
    private var sensorsUrl:String="https://analytics-host.example/sa?project=production1"

    /**
     * Values in seconds, used by both the cached client and the plain client from
     * getBaseOkHttpClient.
     */
    private const val CONNECT_TIMEOUT = 15L
    private const val READ_TIMEOUT = 15L
    private const val WRITE_TIMEOUT = 15L

    /**
     * 获取BaseURL
     */
    fun getBaseApi(): String = baseApi
    fun getBaseH5Url(): String = baseH5Url
    fun getBaseH5API(): String = baseH5API
    fun getBaseUpdatePic(): String = baseUpdatePic
    fun getBasePrivacy(): String = basePrivacy
    fun getBaseRecordH5Url(): String = baseRecordH5Url
    fun getAgentH5Url(): String = agentH5Url
    fun getSensorsUrl(): String = sensorsUrl


    // ========== 单例实例管理 ==========

    // 日志拦截器
    private val httpLoggingInterceptor: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            // isDebug is read only once, when this lazy block first runs; later init calls do not
            // change the level.
            level =
                if (isDebug) {
                    HttpLoggingInterceptor.Level.BODY
                } else {
                    HttpLoggingInterceptor.Level.NONE
                }
        }
    }

    // 请求头拦截器
    private val headersInterceptor: Interceptor by lazy {
        Interceptor { chain ->
            val request = chain.request()
            // The device id is sent only after the agreement flag is true; otherwise the header is
            // an empty string.
            val hasAgreed = SpUtil.getBoolean("user_agreement_agreed", false)
            val builder = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("x-client-version", getAppVersionCode())
                .header("x-app-ver", getAppVersionCode())
                .header("x-client-id", "1")
                .header("x-device-id", if (hasAgreed) {
                    DeviceUtil.getDeviceId(GlobalContext.getContext())
                } else {
                    ""
                })
                .header("x-app-type", "hzy")

            // 添加 Token 到请求头
            val token = SpUtil.getToken()
            // The token is read on every request, so a changed or cleared token takes effect
            // without rebuilding the client; a null or empty token omits Authorization.
            if (!token.isNullOrEmpty()) {
                builder.header("Authorization", "Bearer $token")
            }

            chain.proceed(builder.build())
        }
    }

    // OkHttpClient 实例
    private val okHttpClient: OkHttpClient get() = run {
        // A getter, not a lazy value: each read checks the cached field, so once init sets it to
        // null the next read builds and stores a fresh client.
        okHttpClientInstance ?: OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(httpLoggingInterceptor)
            .addInterceptor(headersInterceptor)
            .build()
            .also { okHttpClientInstance = it }
    }

    // Retrofit 实例
    private val retrofit: Retrofit get() = run {
        // Uses the current baseApi; Retrofit rejects a base URL that does not end in "/".
        retrofitInstance ?: Retrofit.Builder()
            .baseUrl(getBaseApi())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofitInstance = it }
    }

    // Retrofit H5 实例
    private val retrofitH5Api: Retrofit get() = run {
        retrofitH5ApiInstance ?: Retrofit.Builder()
            .baseUrl(getBaseH5API())
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .also { retrofitH5ApiInstance = it }
    }

    /**
     * 创建 Retrofit 服务实例
     */
    fun <T> createService(clazz: Class<T>,isM5H:Boolean=false): T {
        // isM5H selects the H5 API base; the default false uses baseApi.
        if (isM5H){
            return retrofitH5Api.create(clazz)
        }
        return retrofit.create(clazz)
    }

    /**
     * 获取配置好的 OkHttpClient
     */
    fun getBaseOkHttpClient(): OkHttpClient {
        // Builds a new client on every call, with the same timeouts but without the logging and
        // header interceptors.
        return OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Each read calls getBaseOkHttpClient, so it returns a new client every time.
     */
    val baseOkHttpClient: OkHttpClient @JvmName("baseOkHttpClient") get() = getBaseOkHttpClient()

    /**
     * 初始化配置
     * @param isDebug 是否为Debug模式
     */
    fun init(
        baseUrl: String,
        baseH5Url: String,
        baseUpdatePic: String,
        basePrivacy:String,
        baseH5Api:String,
        baseRecordH5Url:String,
        agentH5Url:String,
        sensorsUrl:String,
        isDebug: Boolean = true
    ) {
        // New URLs reach createService callers only on the next call, because the caches are
        // cleared below; services created earlier keep their old Retrofit.
        baseApi=baseUrl
        this.baseH5Url=baseH5Url
        this.baseUpdatePic=baseUpdatePic
        this.basePrivacy=basePrivacy
        baseH5API=baseH5Api
        this.baseRecordH5Url=baseRecordH5Url
        this.agentH5Url=agentH5Url
        this.sensorsUrl=sensorsUrl

        //重置单例实例
        retrofitInstance = null
        retrofitH5ApiInstance = null
        okHttpClientInstance = null

        this.isDebug = isDebug
    }

    private var isDebug = true
    private var retrofitInstance: Retrofit? = null
    private var retrofitH5ApiInstance: Retrofit? = null
    private var okHttpClientInstance: OkHttpClient? = null

    private fun getAppVersionCode():String{
        // Returns an empty string when no context is available, which yields empty version
        // headers.
        val context = GlobalContext.getContext() ?: return ""
        val pm = context.packageManager
        var versionCode = ""
        try {
            // Uses versionName, not the numeric code; if the package is not found it prints the
            // stack trace and returns an empty string.
            val pi = pm.getPackageInfo(context.packageName, PackageManager.GET_CONFIGURATIONS)
            versionCode = pi.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }
}
