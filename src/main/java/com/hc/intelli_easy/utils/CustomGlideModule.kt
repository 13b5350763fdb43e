/*
 * Makes Glide fetch GlideUrl images through its own OkHttp client. Each request passes
 * LoggingInterceptor, which logs the URL, header names, status and elapsed time. It then passes
 * ContentDispositionInterceptor, which strips a Content-Disposition header containing "attachment"
 * before Glide reads the response.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

@GlideModule
class CustomGlideModule : AppGlideModule() {
    private val TAG = "CustomGlideModule"

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        Log.d(TAG, "registerComponents called")
        // Interceptors wrap in the order added, so the response comes back through
        // ContentDispositionInterceptor before LoggingInterceptor. The logged headers therefore
        // already lack any removed header.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(LoggingInterceptor())
            .addInterceptor(ContentDispositionInterceptor())
            .build()
        // replace, not append, makes this the only loader for GlideUrl to InputStream.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
        Log.d(TAG, "Custom OkHttpClient registered")
    }

    class LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val t1 = System.nanoTime()
            Log.d("CustomGlideModule", "Sending request: ${request.url}")
            // 只记录头名称，避免把认证信息写入日志
            Log.d("CustomGlideModule", "Request headers: ${request.headers.names()}")

            val response = chain.proceed(request)

            val t2 = System.nanoTime()
            Log.d("CustomGlideModule", "Received response: ${response.code} for ${request.url}")
            Log.d("CustomGlideModule", "Response headers: ${response.headers.names()}")
            // nanoTime differences are nanoseconds, so dividing by 1e6 gives milliseconds:
            // 2,500,000 ns logs 2.5 ms.
            Log.d("CustomGlideModule", "Response took ${(t2 - t1) / 1e6} ms")

            return response
        }
    }

    // 拦截器，用于移除 Content-Disposition: attachment 头
    class ContentDispositionInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            var response = chain.proceed(request)

            // 检查响应头中的 Content-Disposition
            val contentDisposition = response.header("Content-Disposition")
            Log.d("CustomGlideModule", "Content-Disposition: $contentDisposition")
            // The match is case-sensitive, so "Attachment" is kept, as is an inline value. All
            // other headers and the body pass through unchanged.
            if (contentDisposition != null && contentDisposition.contains("attachment")) {
                Log.d("CustomGlideModule", "Removing Content-Disposition: attachment header")
                val newResponse = response.newBuilder()
                    .removeHeader("Content-Disposition")
                    .build()
                response = newResponse
            }

            return response
        }
    }
}
