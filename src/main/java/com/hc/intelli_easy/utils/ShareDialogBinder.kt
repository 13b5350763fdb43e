/*
 * Fills a share dialog: sets its title, hides three placeholder views, picks which of four share
 * buttons appear from platformList, and wires each button's click. As a (ShareLayoutBinding,
 * BaseDialog) -> Unit function object, an instance can be passed wherever a dialog expects a
 * binder. The link and both WeChatShareManager buttons read shareVideoParams.shareInfo when
 * clicked and dismiss the dialog themselves. The download button shows a loading view and leaves
 * closing the dialog to ShareVideoDownloadCallback.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.base.copyToClipboard
import com.hc.intelli_easy.databinding.ShareLayoutBinding
import com.hc.intelli_easy.webview.bean.ShareVideoParams

internal class ShareDialogBinder(
    private val platformList: List<String>,
    private val context: Context,
    private val shareVideoParams: ShareVideoParams,
) : (ShareLayoutBinding, BaseDialog<ShareLayoutBinding>) -> Unit {

    override fun invoke(
        binding: ShareLayoutBinding,
        dialog: BaseDialog<ShareLayoutBinding>
    ) {
        binding.tvShareTitle.text = "打开分享弹窗"
        // 隐藏占位视图
        binding.holderView1.visibility = View.GONE
        binding.holderView2.visibility = View.GONE
        binding.holderView3.visibility = View.GONE

        // An empty list applies no filter, so all four buttons show. Otherwise a button shows only
        // if its id is in the list. For example, listOf("copy", "dy_generate") shows the link and
        // download buttons and hides both WeChat ones. Unknown ids and duplicate ids change
        // nothing.
        if (platformList.isEmpty()) {
            binding.shareLink.visibility = View.VISIBLE
            binding.shareWx.visibility = View.VISIBLE
            binding.shareCircle.visibility = View.VISIBLE
            binding.shareDouyin.visibility = View.VISIBLE
        } else {
            // 根据平台列表控制按钮显示
            binding.shareLink.visibility = if (platformList.contains("copy")) {
                View.VISIBLE
            } else {
                View.GONE
            }

            binding.shareWx.visibility = if (platformList.contains("wx_friend")) {
                View.VISIBLE
            } else {
                View.GONE
            }

            binding.shareCircle.visibility = if (platformList.contains("wx_timeline")) {
                View.VISIBLE
            } else {
                View.GONE
            }

            binding.shareDouyin.visibility = if (platformList.contains("dy_generate")) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        binding.shareLink.setOnClickListener {
            context.copyToClipboard(shareVideoParams.shareInfo.url)
            // The cast requires context to be an Activity, and the same holds for the toasts
            // below. Any other Context throws ClassCastException when the button is clicked.
            HcToast.showCenter(context as Activity, "复制成功")
            dialog.dismiss()
        }

        binding.shareWx.setOnClickListener {
            // A false result is shown as a missing-client toast, and the dialog is dismissed
            // either way. The logo bitmap is decoded again on every click, and text falls back to
            // a fixed description when it is null.
            val success = WeChatShareManager.getInstance().shareWebPage(
                url = shareVideoParams.shareInfo.url,
                title = shareVideoParams.shareInfo.title,
                description = shareVideoParams.shareInfo.text ?: "点击查看对话内容",
                thumbnail = BitmapFactory.decodeResource(context.resources, R.mipmap.logo),
                scene = 0
            )
            if (!success) {
                HcToast.showCenter(context as Activity, "未检测到微信客户端，请安装后重试")
            }
            dialog.dismiss()
        }

        binding.shareCircle.setOnClickListener {
            // This handler matches the shareWx one except that it passes scene 1 instead of 0.
            val success = WeChatShareManager.getInstance().shareWebPage(
                url = shareVideoParams.shareInfo.url,
                title = shareVideoParams.shareInfo.title,
                description = shareVideoParams.shareInfo.text ?: "点击查看对话内容",
                thumbnail = BitmapFactory.decodeResource(context.resources, R.mipmap.logo),
                scene = 1
            )
            if (!success) {
                HcToast.showCenter(context as Activity, "未检测到微信客户端，请安装后重试")
            }
            dialog.dismiss()
        }

        //下载到本地
        binding.shareDouyin.setOnClickListener {
            // The return comes before LoadingUtils.show, so a missing videoUrl never leaves a
            // loading view open with no download to close it.
            val videoUrl = shareVideoParams.shareInfo.videoUrl ?: return@setOnClickListener
            // The loading view cannot be dismissed by touching outside it. This dialog stays open
            // and is handed to ShareVideoDownloadCallback.
            LoadingUtils.show(
                context,
                cancelOnTouchOutside = false,
                listener = CancelAllDownloadsAction
            )
            // A null videoUrl makes this button do nothing.
            VideoDownloadUtil.downloadVideo(context, videoUrl,
                ShareVideoDownloadCallback(context,dialog)
            )
        }
    }

}
