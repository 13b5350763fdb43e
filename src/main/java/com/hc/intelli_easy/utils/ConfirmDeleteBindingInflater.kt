/*
 * Wraps the generated binding's inflate call as a function object, so it can be passed wherever a
 * (LayoutInflater) -> DialogConfirmDeleteBinding factory is expected.
 */
package com.hc.intelli_easy.utils

import android.view.LayoutInflater

import com.hc.intelli_easy.databinding.DialogConfirmDeleteBinding

// 创建删除确认弹窗的视图绑定
internal object ConfirmDeleteBindingInflater : (LayoutInflater) -> DialogConfirmDeleteBinding {
    override fun invoke(inflater: LayoutInflater): DialogConfirmDeleteBinding {
        return DialogConfirmDeleteBinding.inflate(inflater)
    }
}
