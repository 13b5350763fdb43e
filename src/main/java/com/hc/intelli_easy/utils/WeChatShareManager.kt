/*
 * Sends WeChat share requests for images, videos and web-page cards through the WeChat open SDK,
 * and falls back to the Android system share sheet when the platform is "other" or a text item has
 * no url. One lazily created instance holds the IWXAPI handle, and init or getApi must create it
 * first: every WeChat share path checks isWeChatInstall, which reads false while the handle is
 * null. shareLinkOrImage routes a ShareLinkOrImage by platforms and type, and registers or
 * unregisters a WxShareListener around the request. Base64 images are decoded in the background
 * and handed to shareImage on the main thread. There bitmapToBytes shrinks them under byte limits,
 * and large results go to a cache file exposed to WeChat through a FileProvider URI.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log

import androidx.core.content.FileProvider

import com.hc.intelli_easy.R
import com.hc.intelli_easy.webview.bean.ShareLinkOrImage
import com.hc.intelli_easy.webview.bean.SharePosterInfo
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 微信分享管理类
 * 支持图片、视频、网页链接分享，以及系统分享面板兜底
 */
class WeChatShareManager private constructor() {
    
    companion object {
        private const val TAG = "WeChatShareManager"
        private const val APP_ID = "YOUR_WECHAT_APP_ID"
        private const val WX_PACKAGE_NAME = "com.tencent.mm"
        
        /** 分享到会话 */
        const val SCENE_SESSION = SendMessageToWX.Req.WXSceneSession
        /** 分享到朋友圈 */
        const val SCENE_TIMELINE = SendMessageToWX.Req.WXSceneTimeline

        /**
         * 分享图片压缩后的字节上限，超过此值放弃分享。
         */
        private const val MAX_IMAGE_DATA_SIZE = 10 * 1024 * 1024

        /**
         * Base64 字符串长度保护阈值，超过则直接拒绝。
         */
        private const val MAX_BASE64_LENGTH = 28_311_552

        /**
         * 图片字节直接放入 imageData 的上限，超过则落盘后以 URI 方式交给微信。
         */
        private const val MAX_BINDER_IMAGE_SIZE = 400 * 1024

        /** 缩略图解码后最大边长（像素），配合 inSampleSize 先降采样再解码，减峰值内存 */
        private const val MAX_THUMB_EDGE = 480

        /** 分享缓存目录（相对 cacheDir），用于把大图落盘后再交给微信。启动时清理残留。 */
        private const val SHARE_CACHE_DIR_NAME = "wx_share"

        /**
         * A Kotlin lazy delegate is synchronized by default, so the first getInstance call creates
         * the one instance and later calls return it.
         */
        private val INSTANCE: WeChatShareManager by lazy { WeChatShareManager() }

        @JvmStatic
        fun getInstance(): WeChatShareManager = INSTANCE
    }
    
    /**
     * Stays null until init or getApi runs. While it is null, isWeChatInstall returns false, so
     * every WeChat share method returns false without sending.
     */
    private var wxApi: IWXAPI? = null
    
    /**
     * 初始化微信SDK
     */
    fun init(context: Context) {
        // The application context is used so this long-lived singleton does not keep a reference
        // to a caller's Activity.
        wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        wxApi?.registerApp(APP_ID)
        // 启动时清理上次残留的分享缓存文件（避免磁盘累积）
        File(context.cacheDir, SHARE_CACHE_DIR_NAME).listFiles()?.forEach { it.delete() }
    }
    
    /**
     * 获取微信API
     */
    fun getApi(context: Context): IWXAPI {
        // Creates the handle the same way init does when init was never called, but skips the
        // cache cleanup that init performs.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
            wxApi?.registerApp(APP_ID)
        }
        return wxApi!!
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstall(): Boolean {
        // The comparison with true turns a null handle into false instead of throwing.
        return wxApi?.isWXAppInstalled == true
    }
    
    /**
     * 分享图片
     * @param bitmap 图片Bitmap
     * @param scene 分享场景
     * @param context 用于大图落盘
     */
    fun shareImage(bitmap: Bitmap, scene: Int, context: Context): Boolean {
        if (!isWeChatInstall()) {
            Log.w(TAG, "shareImage: WeChat not installed")
            return false
        }

        return try {
            // Starts at JPEG quality 85 with a 10 MB cap. A null result means the bitmap was
            // recycled, an OutOfMemoryError occurred, or 20 shrink rounds still left it too large.
            val imageBytes = bitmapToBytes(bitmap, 85, MAX_IMAGE_DATA_SIZE)
            if (imageBytes == null) {
                Log.e(TAG, "shareImage: image too large even after compression")
                return false
            }

            // 缩略图：按 25% 缩小（边长不小于 100）后压缩
            val thumbQuality = 70
            val scaleFactor = 0.25
            // Each edge is a quarter of the source but at least 100 px, so the aspect ratio can
            // change. A 2000x1000 source gives 500x250, while a 200x120 source gives 100x100.
            val thumbBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scaleFactor).toInt().coerceAtLeast(100),
                (bitmap.height * scaleFactor).toInt().coerceAtLeast(100),
                true
            )
            // The thumbnail is capped at 64 KB. If it cannot be produced, the message is sent
            // without thumbData rather than failing.
            val selfThumb = bitmapToBytes(thumbBitmap, thumbQuality, 64 * 1024)
            thumbBitmap.recycle()

            // 小图直接放入 imageData；大图先落盘，以 URI 方式交给微信
            val wxImageObject = if (imageBytes.size <= MAX_BINDER_IMAGE_SIZE) {
                WXImageObject().apply { imageData = imageBytes }
            } else {
                val pathOrUri = saveShareImageAsUri(context, imageBytes)
                if (pathOrUri == null) {
                    Log.e(TAG, "shareImage: save large image to cache failed")
                    return false
                }
                WXImageObject().apply { imagePath = pathOrUri }
            }

            val wxMediaMessage = WXMediaMessage(wxImageObject).apply {
                title = ""
                description = ""
                if (selfThumb != null) {
                    thumbData = selfThumb
                }
            }

            val req = SendMessageToWX.Req().apply {
                // The timestamp suffix gives each request a distinct transaction value, and the
                // prefix shows which kind of share it was.
                transaction = "image_${System.currentTimeMillis()}"
                message = wxMediaMessage
                this.scene = scene
            }

            // The Boolean from sendReq is not checked here, so this method returns true once the
            // request is handed over. shareWebPage, in contrast, returns the result of sendReq.
            wxApi?.sendReq(req)
            Log.i(TAG, "shareImage: sent, scene=$scene, imageSize=${imageBytes.size}B")
            true
        } catch (e: Exception) {
            Log.e(TAG, "shareImage failed", e)
            false
        }
    }
    
    /**
     * 将大图保存到 cache 目录，并授予微信读取权限，返回 content:// URI 字符串，失败返回 null。
     */
    private fun saveShareImageAsUri(context: Context, imageBytes: ByteArray): String? {
        return try {
            val dir = File(context.cacheDir, SHARE_CACHE_DIR_NAME).apply { mkdirs() }
            // Files stay in cacheDir/wx_share until the next init call deletes everything in that
            // directory.
            val outFile = File(dir, "img_${System.currentTimeMillis()}.jpg")
            outFile.writeBytes(imageBytes)

            // The authority must match a FileProvider declared in the manifest whose paths cover
            // this cache directory. Otherwise getUriForFile throws, and the catch below returns
            // null, which makes shareImage return false.
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                outFile
            )
            // WeChat runs as a separate app, so it needs an explicit read grant to open the
            // content URI. The grant names the WeChat package directly.
            context.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri.toString()
        } catch (e: Exception) {
            Log.e(TAG, "saveShareImageAsUri failed", e)
            null
        }
    }



    /**
     * 分享视频
     * @param videoPath 视频地址
     * @param title 视频标题
     * @param desc 视频描述
     * @param scene 分享场景
     */
    fun shareVideo(videoPath: String, title: String, desc: String, scene: Int): Boolean {
        // Unlike the other share paths, this returns without logging when WeChat is missing.
        if (!isWeChatInstall()) return false
        
        return try {
            val wxVideoObject = WXVideoObject().apply {
                // The path is passed to WeChat unchanged as the video URL. The same string is also
                // opened locally to grab the thumbnail frame.
                videoUrl = videoPath
            }
            
            val wxMediaMessage = WXMediaMessage(wxVideoObject).apply {
                this.title = title
                this.description = desc
                // 获取视频缩略图
                val thumbBitmap = getVideoFirstFrame(videoPath)
                thumbBitmap?.let {
                    // Uses quality 80 and the 64 KB default cap. The frame bitmap is recycled
                    // right after its bytes are copied, and thumbData becomes null when shrinking
                    // fails.
                    thumbData = bitmapToBytes(it, 80)
                    it.recycle()
                }
            }
            
            val req = SendMessageToWX.Req().apply {
                transaction = "video_${System.currentTimeMillis()}"
                message = wxMediaMessage
                this.scene = scene
            }
            
            wxApi?.sendReq(req)
            true
        } catch (e: Exception) {
            Log.e(TAG, "shareVideo failed", e)
            false
        }
    }

    /**
     * Handles the "txt" type. With a url it sends the same web-page card as "link"; without one it
     * never contacts WeChat.
     */
    private fun shareTextInternal(image: ShareLinkOrImage, scene: Int, context: Context): Boolean {
        val hasUrl = !image.url.isNullOrBlank()
        if (!hasUrl) {
            // 无链接时走系统分享面板兜底（text + 可选 url）
            Log.i(TAG, "txt type without url → fallback to system share panel")
            return launchSystemSharePanel(image, context)
        }
        // 有 url：作为网页链接卡片发送
        val webpageUrl = image.url
        // A null title or text becomes an empty string, because shareWebPage takes non-null
        // strings for these.
        val title = image.title ?: ""
        val desc = image.text ?: ""
        // A null or undecodable thumbImage makes shareWebPage use the app logo instead.
        return shareWebPage(
            webpageUrl = webpageUrl,
            title = title,
            desc = desc,
            thumbBase64 = image.thumbImage,
            context = context,
            scene = scene
        )
    }

    /**
     * 分享图片：base64 → Bitmap → [shareImage](bitmap, scene, context)。
     *
     * Base64 解码与 decodeByteArray 在传入的 scope 中执行（默认 IO Dispatcher），
     * 解码完成后切回主线程调用 shareImage。
     *
     * @param base64 图片 base64（支持 data:image/...;base64, 前缀）
     * @param scene [SCENE_SESSION] 或 [SCENE_TIMELINE]
     * @return 是否已开始处理分享
     */
    fun shareImageFromBase64(
        base64: String,
        scene: Int,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
        context: Context
    ): Boolean {
        if (!isWeChatInstall()) {
            Log.w(TAG, "shareImageFromBase64: WeChat not installed")
            return false
        }
        if (base64.isBlank()) {
            Log.w(TAG, "shareImageFromBase64: empty base64")
            return false
        }
        // The length is checked before any decoding, so oversized payloads are rejected on the
        // caller's thread without allocating decode buffers.
        if (base64.length > MAX_BASE64_LENGTH) {
            Log.w(TAG, "shareImageFromBase64: base64 too large (${base64.length}), reject")
            return false
        }

        // The default argument creates a new IO scope on each call. The method returns true as
        // soon as this job starts, so a later decode or share failure appears only in the log.
        scope.launch {
            val bitmap = try {
                val raw = stripDataUriPrefix(base64)
                // Takes the raw base64 text with any data-URI header removed. decodeByteArray
                // returns null for bytes that are not a supported image.
                val bytes = Base64.decode(raw, Base64.NO_WRAP)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: OutOfMemoryError) {
                Log.e(TAG, "shareImageFromBase64 OOM during decode", e)
                null
            } catch (e: Exception) {
                Log.e(TAG, "shareImageFromBase64 decode failed", e)
                null
            }
            // shareImage, including its JPEG compression, runs on the main dispatcher.
            withContext(Dispatchers.Main) {
                if (bitmap == null) {
                    Log.e(TAG, "shareImageFromBase64: decode result is null, skip")
                    return@withContext
                }
                try {
                    shareImage(bitmap, scene, context)
                } finally {
                    // 分享处理完毕后回收源图
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }
        }
        return true
    }
    
    // ==================== 统一分享路由（标准协议 shareLinkOrImage） ====================

    /**
     * 按标准协议 [ShareLinkOrImage] 分发分享。
     *
     * - platforms = `wx_friend` / `wx_timeline` / `other`。
     * - type = `link` / `img` / `txt`。
     * - `other`：直接走系统分享面板。
     * - `txt` 无 url：降级走系统分享面板。
     * - `link` 走网页分享；`img` 走图片分享。
     *
     * @param listener 本次调用对应的微信分享回调。
     * @param scope 图片类分享用于后台解码，默认 IO。
     */
    fun shareLinkOrImage(
        shareInfo: ShareLinkOrImage,
        context: Context,
        listener: ShareCallbackDispatcher.WxShareListener? = null,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): Boolean {
        // Only the type is lowercased, so "IMG" matches. platforms must match exactly, and null
        // platforms becomes an empty string.
        val type = shareInfo.type?.lowercase()
        val platforms = shareInfo.platforms ?: ""

        return try {
            // 系统分享面板
            if (platforms == "other") {
                return launchSystemSharePanel(shareInfo, context)
            }

            // Every platforms value other than "wx_timeline" and "other", including empty and
            // unknown values, goes to the chat session scene.
            val scene =
                if (platforms == "wx_timeline") SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession

            // The listener waits for WeChat's answer, so it is registered only where a WeChat request
            // goes out: not for "other" above, nor for "txt" without a url (the system share panel).
            if (listener != null && (type != "txt" || !shareInfo.url.isNullOrBlank())) {
                ShareCallbackDispatcher.registerWxShareListener(listener)
            }

            val sent = when (type) {
                "link" -> {
                    shareLinkInternal( shareInfo, scene, context)
                }
                "img" -> {
                    // A null image throws here. The catch below then unregisters the listener and
                    // returns false. For images, true only means background decoding has started.
                    shareImageInternal(shareInfo.image!!, scene, scope, context)
                }
                "txt" -> {
                    shareTextInternal(shareInfo, scene, context)
                }
                else -> {
                    // For an unknown or null type, sent is false, so the listener registered above
                    // is unregistered right after.
                    Log.w(TAG, "shareLinkOrImage: unsupported type=$type")
                    false
                }
            }
            // 未发出微信分享时，清理一次性监听
            if (!sent && listener != null) {
                ShareCallbackDispatcher.unregisterWxShareListener(listener)
            }

            return sent
        } catch (e: Exception) {
            Log.e(TAG, "shareLinkOrImage failed", e)
            if (listener != null) {
                ShareCallbackDispatcher.unregisterWxShareListener(listener)
            }
            false
        }
    }

    /** 启动系统分享面板（Intent.ACTION_SEND），用于 platforms == "other" 及无链接文本的兜底场景 */
    private fun launchSystemSharePanel(image: ShareLinkOrImage, context: Context): Boolean {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // With text "hi" and url "u" the result is "hi\nu"; with only a url it is "u". Without
        // both the body is empty, though a blank url still adds its own characters.
        val text = buildString {
            image.text?.let { append(it) }
            image.url?.let { if (isNotEmpty()) append("\n"); append(it) }
        }
        intent.putExtra(Intent.EXTRA_TITLE, image.title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        return try {
            // Any exception from startActivity, such as having no activity to handle the chooser,
            // yields false instead of crashing.
            context.startActivity(Intent.createChooser(intent, "分享到"))
            Log.i(TAG, "launchSystemSharePanel: ok")
            true
        } catch (e: Exception) {
            Log.e(TAG, "launchSystemSharePanel failed", e)
            false
        }
    }

    /** 网页链接：url + 标题 + 描述 + 缩略图（base64） */
    private fun shareLinkInternal(image: ShareLinkOrImage, scene: Int, context: Context): Boolean {
        // Unlike the "txt" route, the url is not checked, so a null url reaches WXWebpageObject as
        // it is.
        val webpageUrl = image.url
        val title = image.title ?: ""
        val desc = image.text ?: ""
        val thumb = image.thumbImage
        return shareWebPage(webpageUrl, title, desc, thumb, context, scene)
    }

    /** 图片分享：base64 解码后分享 */
    private fun shareImageInternal(
        base64: String,
        scene: Int,
        scope: CoroutineScope,
        context: Context
    ): Boolean {
        return shareImageFromBase64(base64, scene, scope, context)
    }

    // ==================== 图片相关方法 ====================
    
    /**
     * 分享海报图片
     * @param info 海报分享信息
     * @param scene 分享场景
     */
    fun sharePosterImage(info: SharePosterInfo?, scene: Int, context: Context): Boolean {

       return try {
           // A null info throws inside the try and yields false. Each call makes a new IO scope,
           // and true only means decoding has started.
           return shareImageInternal(info!!.image, scene, CoroutineScope(Dispatchers.IO), context)
       } catch (e: Exception) {
           false
       }

    }
    
    /**
     * Bitmap 转 JPEG 字节数组：逐步降低质量、再缩小尺寸，直到不超过 maxSize
     */
    private fun bitmapToBytes(bitmap: Bitmap, quality: Int, maxSize: Int = 64 * 1024): ByteArray? {
        // A recycled input returns null at once, because compressing a recycled bitmap would
        // throw.
        if (bitmap.isRecycled) return null
        var tempBitmap = bitmap
        var currentQuality = quality
        return try {
            var retry = 0
            // Quality drops by 10 per round with a floor of 30: 85, 75, 65, 55, 45, 35, 30. After
            // the floor, each round scales the bitmap to 80% and resets quality to the starting
            // value. Rounds of both kinds count toward the same limit of 20.
            while (retry < 20) {
                ByteArrayOutputStream().use { stream ->
                    tempBitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, stream)
                    val byteArray = stream.toByteArray()
                    if (byteArray.size <= maxSize) {
                        // Only intermediate scaled copies are recycled here. The caller's bitmap
                        // is never recycled by this method, so the caller keeps ownership of it.
                        if (tempBitmap != bitmap) {
                            tempBitmap.recycle()
                        }
                        return byteArray
                    }
                    if (currentQuality > 30) {
                        currentQuality -= 10
                        if (currentQuality < 30) currentQuality = 30
                    } else {
                        val width = tempBitmap.width
                        val height = tempBitmap.height
                        // Once an edge is 50 px or less, the last bytes are returned even when
                        // they exceed maxSize. So a non-null result is not always within the
                        // limit.
                        if (width <= 50 || height <= 50) {
                            if (tempBitmap != bitmap) tempBitmap.recycle()
                            return byteArray
                        }
                        val newWidth = (width * 0.8).toInt().coerceAtLeast(50)
                        val newHeight = (height * 0.8).toInt().coerceAtLeast(50)
                        val scaled = Bitmap.createScaledBitmap(tempBitmap, newWidth, newHeight, true)
                        if (tempBitmap != bitmap) tempBitmap.recycle()
                        tempBitmap = scaled
                        currentQuality = quality
                    }
                }
                retry++
            }
            // Reached only after 20 rounds without success. The last scaled copy is freed before
            // returning null.
            if (tempBitmap != bitmap) tempBitmap.recycle()
            null
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "bitmapToBytes OOM", e)
            if (tempBitmap != bitmap && !tempBitmap.isRecycled) tempBitmap.recycle()
            null
        }
    }

    /**
     * 计算解码 inSampleSize，保证解码后图至少不小于目标尺寸，减峰值内存
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Keeps powers of two while both halved edges stay at or above the target. For
            // 4000x3000 with 480: 2000x1500 passes at 1 and 1000x750 at 2, but 500x375 fails at 4.
            // The result is 4, which decodes to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun stripDataUriPrefix(base64: String): String {
        // For "data:image/png;base64,AAAA" this returns "AAAA". Input without the marker is
        // returned unchanged.
        val markIdx = base64.indexOf(";base64,")
        return if (markIdx >= 0) base64.substring(markIdx + ";base64,".length) else base64
    }
    
    /**
     * 从视频获取第一帧
     */
    @Suppress("DEPRECATION")
    private fun getVideoFirstFrame(videoPath: String): Bitmap? {
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(videoPath)
                // With OPTION_CLOSEST_SYNC the frame comes from the sync frame nearest to time 0.
                // The result can be null when no frame can be read.
                retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
                // Releasing in finally frees the retriever even when setDataSource or frame
                // extraction throws.
                retriever.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "getVideoFirstFrame failed", e)
            null
        }
    }

   /**
    * The thumbnail is not recycled here, so the caller must recycle it. The overload below does
    * that in its finally block.
    */
   fun shareWebPage(url: String?, title: String, description: String, thumbnail: Bitmap, scene: Int):Boolean {
       if (!isWeChatInstall()) {
           Log.w(TAG, "shareWebPage: WeChat not installed")
           return false
       }
       return try {
           val webPageObject = WXWebpageObject().apply {
               this.webpageUrl = url
           }

           val wxMediaMessage = WXMediaMessage(webPageObject).apply {
               this.title = title
               this.description = description
               // Quality 80 with the 64 KB default cap. A failed shrink leaves thumbData null, and
               // the card is still sent.
               thumbData = bitmapToBytes(thumbnail, 80)
           }
           val req = SendMessageToWX.Req().apply {
               transaction = "webpage_${System.currentTimeMillis()}"
               message = wxMediaMessage
               this.scene = scene
           }
           // A null handle or a rejected request gives false. This is the value shareLinkOrImage
           // uses to decide whether to unregister the listener.
           val sent = wxApi?.sendReq(req) == true
           Log.i(TAG, "shareWebPage: sent=$sent, scene=$scene")
           sent
       } catch (e: Exception) {
           Log.e(TAG, "shareWebPage failed", e)
           false
       }
   }


    /**
     * 分享网页链接
     * @param webpageUrl 链接地址
     * @param title 链接标题
     * @param desc 链接描述
     * @param thumbBase64 缩略图 base64（可选，解码失败时使用默认 logo）
     * @param context 用于加载默认 logo
     * @param scene 分享场景（SCENE_SESSION-会话，SCENE_TIMELINE-朋友圈）
     * @return bool 是否已交由微信客户端处理
     */
    fun shareWebPage(webpageUrl: String?, title: String, desc: String, thumbBase64: String?, context: Context, scene: Int): Boolean {
        // Falls back to the app logo when the base64 is missing, too long, or cannot be decoded.
        val thumbBitmap = decodeThumbBitmap(thumbBase64) ?: BitmapFactory.decodeResource(context.resources, R.mipmap.logo)
        return try {
            shareWebPage(webpageUrl,title,desc,thumbBitmap, scene)
        }finally {
            // The bytes were already copied into thumbData, so recycling here is possible. This
            // covers both the decoded thumbnail and the logo fallback.
            if (!thumbBitmap.isRecycled) thumbBitmap.recycle()
        }
    }

    /**
     * 缩略图 base64 解码：先读宽高计算 inSampleSize 再 decode，避免超大图整图加载导致 OOM。
     * base64 超长时直接返回 null，由调用方降级到默认 logo。
     */
    private fun decodeThumbBitmap(thumbBase64: String?): Bitmap? {
        if (thumbBase64.isNullOrBlank()) return null
        if (thumbBase64.length > MAX_BASE64_LENGTH) {
            Log.w(TAG, "decodeThumbBitmap: base64 too large (${thumbBase64.length}), fallback to logo")
            return null
        }
        return try {
            val raw = stripDataUriPrefix(thumbBase64)
            // Uses DEFAULT flags, while the image path uses NO_WRAP. Malformed base64 throws
            // IllegalArgumentException, which the catch below turns into null.
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            if (bytes.isEmpty()) return null

            // 第一遍：只读宽高不真正解码
            val boundsOpt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, no bitmap is allocated; only outWidth and outHeight are
            // filled in.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOpt)
            // Bytes that are not an image leave the dimensions non-positive, so the method returns
            // null and the logo is used.
            if (boundsOpt.outWidth <= 0 || boundsOpt.outHeight <= 0) return null

            val opt = BitmapFactory.Options().apply {
                // The sample size keeps decoded edges at or above 480 rather than below it. A
                // 4000x3000 image decodes to 1000x750, and bitmapToBytes later shrinks it to the
                // byte cap.
                inSampleSize = calculateInSampleSize(boundsOpt, MAX_THUMB_EDGE, MAX_THUMB_EDGE)
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "decodeThumbBitmap OOM", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "decodeThumbBitmap failed", e)
            null
        }
    }
}
