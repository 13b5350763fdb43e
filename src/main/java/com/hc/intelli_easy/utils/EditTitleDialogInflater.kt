/*
 * A single shared inflater that creates the edit-title dialog binding from the given
 * LayoutInflater, with no parent view.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogEditTitleBinding

// 修改标题对话框视图绑定
internal object EditTitleDialogInflater : (LayoutInflater) -> DialogEditTitleBinding {
    override fun invoke(inflater: LayoutInflater): DialogEditTitleBinding {
        return DialogEditTitleBinding.inflate(inflater)
    }
}
