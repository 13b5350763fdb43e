/*
 * Fills the generic confirm dialog with the given title, message and button labels when invoked,
 * then wires each button to its optional callback followed by dismiss.
 */
package com.hc.intelli_easy.utils

import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogExampleBinding

// 确认对话框初始化
internal class ConfirmDialogInit(
    private val title: String,
    private val message: String,
    private val confirmText: String,
    private val cancelText: String,
    private val onConfirm: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
) : (DialogExampleBinding, BaseDialog<DialogExampleBinding>) -> Unit {
    override fun invoke(
        binding: DialogExampleBinding,
        dialog: BaseDialog<DialogExampleBinding>,
    ) {
        binding.tvTitle.text = title
        binding.tvMessage.text = message
        binding.btnConfirm.text = confirmText
        binding.btnCancel.text = cancelText

        // The callback runs before dismiss, so it sees the dialog still showing, and a null
        // callback only closes it.
        binding.btnConfirm.setOnClickListener {
            onConfirm?.invoke()
            dialog.dismiss()
        }

        binding.btnCancel.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }
    }
}
