/*
 * Inflater function that creates a ShareLayoutBinding, the binding type used by
 * ShareVideoDownloadCallback's dialog.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater

import com.hc.intelli_easy.databinding.ShareLayoutBinding

object ShareInflater : (LayoutInflater) -> ShareLayoutBinding {
    override fun invoke(inflater: LayoutInflater): ShareLayoutBinding {
        return ShareLayoutBinding.inflate(inflater)
    }
}
