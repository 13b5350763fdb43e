/*
 * Function object that inflates DialogAutumnBinding, for use where a (LayoutInflater) -> binding
 * function is expected.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogAutumnBinding

object MidAutumnPopupInflater : (LayoutInflater) -> DialogAutumnBinding {
    override fun invoke(inflater: LayoutInflater): DialogAutumnBinding {
        return DialogAutumnBinding.inflate(inflater)
    }
}
