/*
 * Inflater function that builds a ShareImgLayoutBinding, the binding type that
 * PosterShareDialogBinder wires up.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater

import com.hc.intelli_easy.databinding.ShareImgLayoutBinding

object PosterShareInflater : (LayoutInflater) -> ShareImgLayoutBinding {
    override fun invoke(inflater: LayoutInflater): ShareImgLayoutBinding {
        return ShareImgLayoutBinding.inflate(inflater)
    }
}
