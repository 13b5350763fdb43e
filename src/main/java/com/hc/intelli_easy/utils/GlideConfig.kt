/*
 * Replaces Glide's network loader with one backed by OkHttp, so every GlideUrl load goes through a
 * client with two interceptors. One logs each request and response with timing; the other strips a
 * Content-Disposition header that marks the body as an attachment. initGlide changes the registry
 * of the Glide singleton for the given context, so only loads started after it runs use this
 * client.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl

import java.io.InputStream
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object GlideConfig {

    private const val TAG = "GlideConfig"

    // 日志拦截器
    class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // Dividing the nanoTime difference by 1e6 gives milliseconds as a Double, e.g.
            // 25,400,000 ns logs as 25.4 ms.
            val t1 = System.nanoTime()
            Log.d(TAG, "Sending request: ${request.url}")
            Log.d(TAG, "Request headers: ${request.headers}")

            // The timing covers everything later in the chain, including the header interceptor
            // and the network call.
            val response = chain.proceed(request)

            val t2 = System.nanoTime()
            Log.d(TAG, "Received response: ${response.code} for ${request.url}")
            Log.d(TAG, "Response headers: ${response.headers}")
            Log.d(TAG, "Response took ${(t2 - t1) / 1e6} ms")

            return response
        }
    }

    // 移除 Content-Disposition: attachment 的拦截器
    class ContentDispositionInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var response = chain.proceed(chain.request())
            val header = response.header("Content-Disposition")
            Log.d(TAG, "Content-Disposition: $header")
            // Any value containing attachment, e.g. attachment; filename=a.png, is removed whole;
            // other values pass through unchanged.
            if (header != null && header.contains("attachment")) {
                Log.d(TAG, "Removing Content-Disposition: attachment header")
                response = response.newBuilder()
                    .removeHeader("Content-Disposition")
                    .build()
            }
            return response
        }
    }

    // 信任所有证书
    class TrustAllCerts : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /** 初始化 OkHttp 并替换 Glide 注册 */
    fun initGlide(context: Context) {
        Log.d(TAG, "initGlide called")

        // replace drops every loader registered for GlideUrl to InputStream and installs this one.
        // Interceptors run in the order added, so logging wraps the header rewrite and logs
        // response headers after removal.
        Glide.get(context)
            .registry
            .replace(
                GlideUrl::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(
                    OkHttpClient.Builder()
                        .addInterceptor(LoggingInterceptor())
                        .addInterceptor(ContentDispositionInterceptor())
                        .build()
                )
            )

        Log.d(TAG, "Custom OkHttpClient registered in Glide")
    }
}
