/*
 * Fills the user agreement dialog with agreementText, styled by DialogUtils.createSpannableString.
 * It wires agree and disagree buttons that each run an optional callback and then dismiss the
 * dialog.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.text.method.LinkMovementMethod
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogUserAgreementBinding

internal class UserAgreementBinder(
    private val agreementText: String,
    private val context: Context,
    private val onAgree: (() -> Unit)?,
    private val onDisagree: (() -> Unit)?,
) : (DialogUserAgreementBinding, BaseDialog<DialogUserAgreementBinding>) -> Unit {

    override fun invoke(binding: DialogUserAgreementBinding, dialog: BaseDialog<DialogUserAgreementBinding>) {
        binding.tvAgreement.text = DialogUtils.createSpannableString(agreementText, context)
        // Without LinkMovementMethod, clickable spans in the text would render but ignore taps.
        binding.tvAgreement.movementMethod = LinkMovementMethod.getInstance()

        binding.btnAgree.setOnClickListener {
            // The callback runs before dismiss. A null callback only closes the dialog.
            onAgree?.invoke()
            dialog.dismiss()
        }
        binding.btnDisagree.setOnClickListener {
            onDisagree?.invoke()
            dialog.dismiss()
        }
    }

}
