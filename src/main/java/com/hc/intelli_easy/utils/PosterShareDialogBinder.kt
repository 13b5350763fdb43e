/*
 * Sets up the poster share dialog once its layout binding and dialog exist. Each of the save, two
 * WeChat share and cancel buttons does its action and then dismisses the dialog. The poster image
 * is decoded from sharePosterInfo off the main thread. sharePosterInfo may be null: the buttons
 * still pass it on, and the image load then does nothing.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.view.View

import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.ShareImgLayoutBinding
import com.hc.intelli_easy.webview.bean.SharePosterInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PosterShareDialogBinder(
    private val context: Context,
    private val sharePosterInfo: SharePosterInfo?
) :
    (ShareImgLayoutBinding, BaseDialog<ShareImgLayoutBinding>) -> Unit {
    override fun invoke(
        binding: ShareImgLayoutBinding,
        dialog: BaseDialog<ShareImgLayoutBinding>
    ) {
        binding.shareImgSave.setOnClickListener {
            DialogUtils.savePosterImageToAlbum(context, sharePosterInfo)
            dialog.dismiss()
        }
        binding.shareImgWx.setOnClickListener {
            // The WeChat buttons differ only in the scene number passed, 0 here and 1 below. A
            // false result shows a centered toast, and the dialog is dismissed either way.
            if (!WeChatShareManager.getInstance()
                    .sharePosterImage(sharePosterInfo, 0, context)
            ) {
                HcToast.showCenter(context as Activity?, "未检测到微信客户端，请安装后重试")
            }
            dialog.dismiss()
        }
        binding.shareImgCircle.setOnClickListener {
            if (!WeChatShareManager.getInstance()
                    .sharePosterImage(sharePosterInfo, 1, context)
            ) {
                HcToast.showCenter(context as Activity?, "未检测到微信客户端，请安装后重试")
            }
            dialog.dismiss()
        }
        // The view keeps its current image if the info is null, its image string is empty, or
        // base64ToBitmap returns null. Only the bitmap assignment is posted back to Main.
        GlobalScope.launch(Dispatchers.IO) {
            sharePosterInfo?.let {
                if (it.image.isNotEmpty()) {
                    // 在 IO 线程执行 Base64 转 Bitmap
                    val bitmap = DialogUtils.base64ToBitmap(it.image)
                    launch(Dispatchers.Main) {
                        // 回到主线程设置图片
                        bitmap?.let {
                            binding.shareImgIv.setImageBitmap(it)
                        }
                    }
                }
            }
        }
        binding.ivCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })
    }
}
