/*
 * Zips one day's logs through LogUtils and posts them as a multipart form to the given URL on an
 * IO thread. The outcome comes back as a success flag paired with a message.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import com.zalneto.logger2.LogUtils
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads the app's log files of one day (yyyy-MM-dd; today when not given), zipped, as the
 * multipart field [formDataName] to the URL the page names, with its token as bearer.
 */
object LogUploader {

    suspend fun upload(
        context: Context,
        requestUrl: String,
        token: String?,
        logDate: String?,
        formDataName: String
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // This check runs before zipping, so an empty URL creates no archive.
        if (requestUrl.isEmpty()) return@withContext false to "上传地址为空"
        val zip = LogUtils.zipLogs(context, logDate) ?: return@withContext false to "没有可上传的日志"
        try {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(formDataName, zip.name, zip.asRequestBody("application/zip".toMediaTypeOrNull()))
                .build()
            val request = Request.Builder().url(requestUrl).post(body)
            if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
            // Builds a new client per upload, with 30 s to connect and 60 s to write the body.
            val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()
            // use closes the response; any HTTP status outside 200–299 counts as a failure and
            // reports its code.
            client.newCall(request.build()).execute().use { response ->
                if (response.isSuccessful) true to "上传成功" else false to "上传失败: ${response.code}"
            }
        } catch (e: Exception) {
            false to "上传失败: ${e.message}"
        } finally {
            // Runs after success, failure or exception alike, so each upload removes its zip
            // whatever the outcome.
            zip.delete()
        }
    }
}
