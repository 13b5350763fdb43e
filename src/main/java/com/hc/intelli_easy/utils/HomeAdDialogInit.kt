/*
 * Sets up the home ad dialog when invoked. It loads the image, and both the image and the close
 * icon dismiss the dialog after recording in the shared isUserClose ref whether the user closed
 * it. Tapping the image also tracks the click and tries the item's action through DialogUtils.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogAdBinding
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.utils.sensors.TrackManager
import kotlin.jvm.internal.Ref

// 首页广告弹窗初始化
internal class HomeAdDialogInit(
    private val imageUrl: String,
    private val context: Context,
    private val popupTitle: String,
    private val popupType: String,
    private val item: HomeAdGeneralItem,
    private val isUserClose: Ref.BooleanRef,
) : (DialogAdBinding, BaseDialog<DialogAdBinding>) -> Unit {
    override fun invoke(
        binding: DialogAdBinding,
        dialog: BaseDialog<DialogAdBinding>,
    ) {
        // An empty URL skips loading. The image bypasses the memory cache and is cached on disk as
        // the decoded resource.
        if (imageUrl.isNotEmpty()) {
            Glide.with(context)
                .load(imageUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(binding.ivBg)
        }

        binding.ivBg.setOnClickListener {
            TrackManager.trackAdPopupClick(
                popupTitle,
                popupType,
            )
            val jumped = DialogUtils.resolveHomeAdAction(context, item)
            // A failed jump counts as a user close, so the holder of the ref sees true after
            // dismiss, while a successful jump leaves it false.
            isUserClose.element = !jumped
            if (!jumped) {
                Log.w("DialogUtils", "showHomeAdtDialog: jump failed, will re-request popups after dismiss")
            }
            dialog.dismiss()
        }

        binding.ivCancel.setOnClickListener {
            isUserClose.element = true
            dialog.dismiss()
        }
    }
}
