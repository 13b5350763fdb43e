/*
 * Inflates DialogUserAgreementBinding from the given LayoutInflater as a singleton function
 * object, letting a dialog create its view binding.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogUserAgreementBinding

internal object UserAgreementInflater : (LayoutInflater) -> DialogUserAgreementBinding {
    override fun invoke(it: LayoutInflater): DialogUserAgreementBinding {
        return DialogUserAgreementBinding.inflate(it)
    }

}
