/*
 * A single shared inflater that builds the confirm dialog's binding from the given LayoutInflater,
 * with no parent view.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogExampleBinding

// 确认对话框布局加载器
internal object ConfirmDialogInflater : (LayoutInflater) -> DialogExampleBinding {
    override fun invoke(inflater: LayoutInflater): DialogExampleBinding {
        return DialogExampleBinding.inflate(inflater)
    }
}
