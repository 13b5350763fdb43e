/*
 * Handles a video download result for the share dialog. Status "1" with a path sends the file to
 * DouYinShareManager for publishing, and status "-1" reports the failure. In every case the dialog
 * is dismissed.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context

import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.ShareLayoutBinding
import com.hc.intelli_easy.webview.bean.DownloadVideoStatus

import java.io.File

class ShareVideoDownloadCallback(
    private val context: Context,
    private val dialog: BaseDialog<ShareLayoutBinding>
) : VideoDownloadUtil.DownloadCallback {

    override fun onDownloadStatus(status: DownloadVideoStatus) {
        val isSuccess = "1" == status.status

        if (isSuccess && status.videoPath != null) {
            val file = File(status.videoPath)

            // videoPath 非空！
            val shareVideoToPublish =
                DouYinShareManager.shareVideoToPublish(context, file, "publish_video_demo")

            LoadingUtils.dismiss()
            if (!shareVideoToPublish) {
                HcToast.showCenter(
                    context as? Activity,
                    "发布失败，请检查抖音是否安装"
                )
            }
        } else if ("-1" == status.status) {
            LoadingUtils.dismiss()

            HcToast.showCenter(context as? Activity, "视频下载失败")
        }

        // Any other status, including "1" with a null path, skips LoadingUtils.dismiss and the
        // toasts and only closes the dialog.
        dialog.dismiss()
    }
}
