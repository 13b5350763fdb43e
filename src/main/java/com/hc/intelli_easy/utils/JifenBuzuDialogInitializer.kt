/*
 * Sets up an inflated DialogJifenBuzuBinding dialog: both action buttons run their optional
 * callback and then dismiss, the cancel icon only dismisses, and isVip picks the
 * points_insufficient message variant and the action label.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.view.View
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogJifenBuzuBinding

class JifenBuzuDialogInitializer(
    private val isVip:Boolean,
    private val context: Context,
    private val onBackHome: (() -> Unit)?,
    private val onUpgrade: (() -> Unit)? ) : (DialogJifenBuzuBinding, BaseDialog<DialogJifenBuzuBinding>) -> Unit {
    override fun invoke(binding: DialogJifenBuzuBinding, dialog: BaseDialog<DialogJifenBuzuBinding>) {
        with(binding) {
            btnBackHome.setOnClickListener {
                // The callback runs before dismiss; a null callback just closes the dialog.
                onBackHome?.invoke()
                dialog.dismiss()
            }
            btnUpgrade.setOnClickListener {
                onUpgrade?.invoke()
                dialog.dismiss()
            }
            ivCancel.setOnClickListener {
                dialog.dismiss()
            }
            // VIP users get the buy-points label and the upgrade icon hidden; the else branch
            // never touches btnUpgradeIv, so it keeps the layout's visibility.
            if (isVip) {
                tvMessage.text = context.getString(R.string.points_insufficient_vip)
                btnUpgradeText.text = context.getString(R.string.buy_points_now)
                btnUpgradeIv.visibility = View.GONE
            } else {
                tvMessage.text = context.getString(R.string.points_insufficient)
                btnUpgradeText.text = context.getString(R.string.upgrade_vip)
            }
        }
    }

}
