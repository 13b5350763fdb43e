/*
 * Inflates DialogYouthModeBinding from the given LayoutInflater as a singleton function object for
 * building the dialog's view binding.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater
import com.hc.intelli_easy.databinding.DialogYouthModeBinding

internal object YouthModeInflater : (LayoutInflater) -> DialogYouthModeBinding {
    override fun invoke(it: LayoutInflater): DialogYouthModeBinding {
        return DialogYouthModeBinding.inflate(it)
    }

}
