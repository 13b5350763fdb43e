/*
 * A single shared inflater that creates the home ad dialog binding from the given LayoutInflater.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogAdBinding

// 首页广告弹窗视图绑定
internal object HomeAdDialogInflater : (LayoutInflater) -> DialogAdBinding {
    override fun invoke(inflater: LayoutInflater): DialogAdBinding {
        return DialogAdBinding.inflate(inflater)
    }
}
