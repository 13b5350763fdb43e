/*
 * Fills in a delete-confirmation dialog when invoked with its binding and dialog, and wires both
 * buttons to run their optional callback and then dismiss. Only the conversation case swaps in its
 * own title, message, colors, text size and confirm label.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.graphics.Color
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogConfirmDeleteBinding

// 确认删除弹窗初始化
internal class ConfirmDeleteDialogInit(
    private val isConversation: Boolean,
    private val context: Context,
    private val onConfirm: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
) : (DialogConfirmDeleteBinding, BaseDialog<DialogConfirmDeleteBinding>) -> Unit {
    override fun invoke(
        binding: DialogConfirmDeleteBinding,
        dialog: BaseDialog<DialogConfirmDeleteBinding>,
    ) {
        // When false, nothing here touches the texts, so the layout's own defaults are shown.
        if (isConversation) {
            binding.tvTitle.text = context.getString(R.string.delete_conversation_title)
            binding.tvMessage.text = context.getString(R.string.delete_conversation_content)
            binding.tvMessage.textSize = 16f
            binding.tvMessage.setTextColor(Color.parseColor("#FF7B88AB"))
            binding.tvTitle.setTextColor(Color.parseColor("#FF12113E"))
            binding.btnConfirm.text = context.getString(R.string.confirm)
        }
        // A null callback still closes the dialog.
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
