/*
 * Function object that inflates DialogJifenBuzuBinding, for use where a (LayoutInflater) ->
 * binding function is expected.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogJifenBuzuBinding

object JifenBuzuDialogInflater : (LayoutInflater) -> DialogJifenBuzuBinding {
    override fun invoke(inflater: LayoutInflater): DialogJifenBuzuBinding {
        return DialogJifenBuzuBinding.inflate(inflater)
    }

}
