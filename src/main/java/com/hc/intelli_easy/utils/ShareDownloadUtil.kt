/*
 * Decodes an image from a URL or base64 text on an IO coroutine and saves it to the gallery,
 * reporting the result through the listener.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.hc.intelli_easy.network.NetworkConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Saves a share image to the gallery as [fileName].jpg. The image is an http(s) URL or base64
 * data (bare or as a data URI).
 */
object ShareDownloadUtil {

    fun downloadImageToGallery(
        context: Context,
        url: String?,
        fileName: String,
        listener: ShareCallbackDispatcher.MediaDownloadListener
    ) {
        // Each call starts its own scope on Dispatchers.IO, so the listener is called on a
        // background thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bitmap: Bitmap? = when {
                    url.isNullOrEmpty() -> null
                    // Only these lowercase prefixes are fetched over the network; every other
                    // non-empty string goes to base64 decoding.
                    url.startsWith("http://") || url.startsWith("https://") ->
                        NetworkConfig.baseOkHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                            response.body?.byteStream()?.let { BitmapFactory.decodeStream(it) }
                        }
                    else -> DialogUtils.base64ToBitmap(url)
                }
                // A null bitmap covers an empty url, a response with no body, and a body that
                // BitmapFactory cannot decode.
                if (bitmap == null) {
                    listener.onFail("图片数据为空")
                } else if (DialogUtils.saveBitmapToGallery(context, bitmap, "$fileName.jpg")) {
                    listener.onSuccess("$fileName.jpg")
                } else {
                    listener.onFail("保存图片失败")
                }
            } catch (e: Exception) {
                listener.onFail("保存图片失败: ${e.message}")
            }
        }
    }
}
