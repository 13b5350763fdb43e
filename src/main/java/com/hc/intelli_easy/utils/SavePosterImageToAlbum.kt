/*
 * Decodes a Base64 poster image, saves it to the gallery under a time-stamped name and reports the
 * result with a toast. Decoding and saving run on the caller's thread, and only the toasts are
 * launched in the scope on Main. Each toast is skipped when activity is null, finishing or
 * destroyed.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context

import com.hc.intelli_easy.webview.bean.SharePosterInfo

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 解析Base64图片，转换为位图并保存到系统相册。
 *
 * What：解码图片、生成文件名并调用保存至相册的工具函数。
 * Param：sharePosterInfo 图片信息；context 上下文；activity 安全提示使用的Activity。
 * Return：无返回（协程内部执行）。
 */
internal fun CoroutineScope.savePosterImageToAlbum(sharePosterInfo: SharePosterInfo, context: Context, activity: Activity?) {

    val sourceBitmap = DialogUtils.base64ToBitmap(sharePosterInfo.image)//将数据转成图片
    // When the data cannot be decoded, nothing is saved and a retry message is shown instead.
    if (sourceBitmap == null) {
        launch(Dispatchers.Main) {
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                HcToast.showCenter(activity, "图片保存失败，请重试")
            }
        }
        return
    }


    // The name follows Poster_yyyyMMdd_HHmmss.jpg, so two saves within the same second get the
    // same file name.
    val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    val filename = "Poster_${timestamp}.jpg"
    val saved = DialogUtils.saveBitmapToGallery(context, sourceBitmap, filename)
    launch(Dispatchers.Main) {
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            // When saved is false, the toast points the user to storage permission.
            if (saved) {
                HcToast.showCenter(activity, "已保存至相册")
            } else {
                HcToast.showCenter(activity, "保存失败，请检查存储权限")
            }
        }
    }

}
