/*
 * Sets the youth mode dialog's title and message from resource ids. It makes onClose run at most
 * once, whether the dialog closes through confirm or through any other dismissal.
 */
package com.hc.intelli_easy.utils

import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogYouthModeBinding

internal class YouthModeBinder(
    private val titleRes: Int,
    private val messageRes: Int,
    private val onClose: (() -> Unit)?,
) : (DialogYouthModeBinding, BaseDialog<DialogYouthModeBinding>) -> Unit {

    override fun invoke(binding: DialogYouthModeBinding, dialog: BaseDialog<DialogYouthModeBinding>) {
        binding.tvTitle.setText(titleRes)
        binding.tvMessage.setText(messageRes)
        // 确认按钮与关闭回调共用，保证 onClose 只触发一次
        var notified = false
        // Confirm calls notifyOnce and then dismiss, which fires the dismiss listener and calls it
        // again. The flag turns that second call into a no-op.
        val notifyOnce: () -> Unit = {
            if (!notified) {
                notified = true
                onClose?.invoke()
            }
        }
        binding.btnConfirm.setOnClickListener {
            notifyOnce()
            dialog.dismiss()
        }
        // Clearing DialogUtils.youthModeAlertShowing here, not in the confirm handler, resets it
        // on any dismissal.
        dialog.setOnDismissListener {
            notifyOnce()
            DialogUtils.youthModeAlertShowing = false
        }
    }

}
