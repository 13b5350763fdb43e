/*
 * Builds share requests for the Douyin Open SDK and hands them to the installed client: an image
 * or video to a contact, a video to the publish page, or a web link card to a contact. Each public
 * method takes the same path. It creates the API from the context, which must be an Activity
 * because of the cast. If a capability check fails, it returns false. Only a missing client also
 * shows a centered toast. Otherwise it wraps a FileProvider content URI or the link fields in the
 * SDK's request objects and returns the SDK call's result.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.base.VideoObject
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject

import java.io.File

/**
 * 抖音分享工具类：通用功能+图片/视频/网页分享
 */
object DouYinShareManager {

    // 抖音客户端包名
    private const val DOUYIN_PKG = "com.ss.android.ugc.aweme"
    /**
     * Each of the three package ids is granted read access to every shared file in
     * getContentUriAndGrantPermission.
     */
    private const val DOUYIN_LITE_PKG = "com.ss.android.ugc.aweme.lite"
    private const val DOUYIN_HOTSOON_PKG = "com.ss.android.ugc.aweme.hotsoon"

    // 通用缩略图URL
    private const val THUMB_URL =
        "https://assets.example:443/2026%2F02%2F10%2Fcontent%2Ficon_256.png"

    /**
     * 初始化抖音OpenApi（私有复用）
     */
    private fun getApi(context: Context): DouYinOpenApi =
        DouYinOpenApiFactory.create(context as Activity)

    /**
     * 获取FileProvider URI并授予所有抖音客户端读取权限（私有复用）
     */
    private fun getContentUriAndGrantPermission(context: Context, file: File): Uri {
        // The authority must match a provider the app declares, and the file must lie under a path
        // that provider exposes; otherwise FileProvider throws IllegalArgumentException instead of
        // returning.
        val uri = FileProvider.getUriForFile(
            context,
            getFileProviderAuthority(context),
            file
        )
        // The URI travels only as a string inside the SDK request, so each client package needs
        // its own explicit read grant to open it.
        context.grantUriPermission(DOUYIN_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.grantUriPermission(DOUYIN_LITE_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.grantUriPermission(DOUYIN_HOTSOON_PKG, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri
    }

    /**
     * 获取FileProvider Authority（私有复用）
     */
    private fun getFileProviderAuthority(context: Context): String {
        // Example: for package com.example.app this yields com.example.app.fileprovider, which the
        // manifest provider entry must use exactly.
        return context.packageName + ".fileprovider"
    }

    /**
     * 分享图片到抖音联系人
     */
    fun shareImageToContact(context: Context, imageFile: File, state: String = ""): Boolean {
        // Checks run in order: client installed, contact sharing supported, then file exists and
        // is a regular file. Any failure returns false before a URI is created or a permission
        // granted.
        val api = getApi(context)
        if (!api.isAppInstalled) {
            HcToast.showCenter(
                context as Activity?,
                "未检测到抖音客户端，请安装后重试"
            )
            return false
        }

        if (!api.isAppSupportShareToContacts) return false

        if (!imageFile.exists() || !imageFile.isFile) return false

        val uri = getContentUriAndGrantPermission(context, imageFile)
        val imageObject = ImageObject().apply {
            // The SDK gets the content URI as a string, not a file path, so the client reads the
            // image through the grants made above.
            mImagePaths = listOf(uri.toString())
        }
        val mediaContent = MediaContent().apply {
            mMediaObject = imageObject
        }
        val contactReq = ShareToContact.Request().apply {
            mMediaContent = mediaContent
            mState = state
        }
        // Returns whatever the SDK call reports; unlike the install check, a false here shows no
        // toast.
        return api.shareToContacts(contactReq)
    }

    /**
     * 分享视频到抖音联系人
     */
    fun shareVideoToContact(context: Context, videoFile: File, state: String = ""): Boolean {
        // Same sequence as shareImageToContact, with a VideoObject in place of the ImageObject.
        val api = getApi(context)
        if (!api.isAppInstalled) {
            HcToast.showCenter(
                context as Activity?,
                "未检测到抖音客户端，请安装后重试"
            )
            return false
        }

        if (!api.isAppSupportShareToContacts) return false

        if (!videoFile.exists() || !videoFile.isFile) return false

        val uri = getContentUriAndGrantPermission(context, videoFile)
        val videoObject = VideoObject().apply {
            mVideoPaths = listOf(uri.toString())
        }
        val mediaContent = MediaContent().apply {
            mMediaObject = videoObject
        }
        val request = ShareToContact.Request().apply {
            mMediaContent = mediaContent
            mState = state
        }
        return api.shareToContacts(request)
    }

    /**
     * 分享视频到抖音发布页
     */
    fun shareVideoToPublish(context: Context, videoFile: File, state: String = ""): Boolean {
        val api = getApi(context)
        if (!api.isAppInstalled) {
            HcToast.showCenter(
                context as Activity?,
                "未检测到抖音客户端，请安装后重试"
            )
            return false
        }

        // Publishing uses a different capability check from the contact methods: the client must
        // accept FileProvider URIs, and the device must run Android 7.0 (API 24) or newer. Either
        // failure returns false silently.
        if (!api.isShareSupportFileProvider) return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false

        if (!videoFile.exists() || !videoFile.isFile) return false

        val uri = getContentUriAndGrantPermission(context, videoFile)
        val videoObject = VideoObject().apply {
            mVideoPaths = listOf(uri.toString())
        }
        val mediaContent = MediaContent().apply {
            mMediaObject = videoObject
        }
        // Share.Request sent through api.share targets the publish page, whereas the contact
        // methods build ShareToContact.Request and call shareToContacts.
        val request = Share.Request().apply {
            mMediaContent = mediaContent
            mState = state
        }
        return api.share(request)
    }

    /**
     * 分享网页到抖音联系人
     */
    fun shareWebToContact(
        mTitle: String,
        desc: String,
        context: Context,
        htmlUrl: String
    ): Boolean {
        // No file is involved, so there is no existence check, no FileProvider URI and no
        // permission grant; only the install and contact-capability checks apply.
        val api = getApi(context)
        if (!api.isAppInstalled) {
            HcToast.showCenter(
                context as Activity?,
                "未检测到抖音客户端，请安装后重试"
            )
            return false
        }
        if (!api.isAppSupportShareToContacts) return false

        val contactHtmlObject = ContactHtmlObject().apply {
            html = htmlUrl
            title = mTitle
            discription = desc
            // Every web card uses the same fixed thumbnail, whatever page is shared.
            thumbUrl = THUMB_URL
        }
        Log.e("AAAAAAAAAAAAAA", "shareWebToContact: "+ contactHtmlObject.html)
        val contactReq = ShareToContact.Request().apply {
            // Only htmlObject is set; unlike the media methods, no mState is attached to this
            // request.
            htmlObject = contactHtmlObject
        }
        return api.shareToContacts(contactReq)
    }
}
