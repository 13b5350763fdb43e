/*
 * Sets up the Mid-Autumn popup. Click handlers are wired at once, while an IO coroutine downloads
 * Lottie JSON from imageUrl with OkHttp, parses it into a composition and plays it on the main
 * thread. Any failure in that chain is only logged, so the popup and its buttons still work
 * without the animation.
 */
package com.hc.intelli_easy.utils

import android.util.Log
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogAutumnBinding
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.sensors.TrackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Request
import java.io.IOException

class MidAutumnPopupInitializer(
    private val imageUrl: String,
    private val onClick: (() -> Unit)?
) : (DialogAutumnBinding, BaseDialog<DialogAutumnBinding>) -> Unit {
    override fun invoke(binding: DialogAutumnBinding, dialog: BaseDialog<DialogAutumnBinding>) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = Request.Builder().url(imageUrl).build()
                // A blocking execute is acceptable because this runs on Dispatchers.IO; use closes
                // the response, and a non-2xx code or a missing body throws into the catch below.
                val jsonString = NetworkConfig.baseOkHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Unexpected http code ${response.code}")
                    response.body?.string() ?: throw IOException("Empty response body")
                }

                // imageUrl doubles as the Lottie cache key, so loading the same URL again can
                // reuse a cached composition.
                val lottieTask = LottieCompositionFactory.fromJsonString(jsonString, imageUrl)
                val composition = suspendCancellableCoroutine<LottieComposition> { continuation ->
                    lottieTask.addListener { 
                        // isActive prevents a second resume when the task reports after
                        // cancellation or after it has already resumed.
                        if (continuation.isActive) continuation.resume(it) 
                    }
                    lottieTask.addFailureListener {
                        if (continuation.isActive) continuation.resumeWithException(it)
                    }
                }
                
                withContext(Dispatchers.Main) {
                    // The popup may be dismissed during the download, so a detached view is left
                    // unanimated.
                    if (binding.lottieBg.isAttachedToWindow) {
                        binding.lottieBg.setComposition(composition)
                        binding.lottieBg.playAnimation()
                        Log.i("DialogUtils", "MidAutumn Lottie load success (via OkHttp)")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { Log.w("DialogUtils", "MidAutumn Lottie load failed, fallback to Glide: ${e.message}") }
            }
        }

        with(binding){
            lottieBg.setOnClickListener {
                TrackManager.trackAutumnClick()
                Log.i("DialogUtils", "MidAutumn popup clicked")
                onClick?.invoke()
                dialog.dismiss()
            }
            ivCancel.setOnClickListener {
                TrackManager.trackAutumnClose()
                Log.i("DialogUtils", "MidAutumn popup closed by user")
                dialog.dismiss()
            }
        }

    }

}
