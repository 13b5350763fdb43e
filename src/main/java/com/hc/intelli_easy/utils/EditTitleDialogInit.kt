/*
 * Sets up the edit-title dialog when invoked. The field starts with the current title, a counter
 * follows its length through EditTitleTextWatcher, and confirm hands back the trimmed text. It
 * also listens to global layouts on a root view, taken from the Activity's window or the dialog's
 * own, and sizes a placeholder to the keyboard height so the buttons stay visible. The dismiss
 * listener set here removes that layout listener.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.databinding.DialogEditTitleBinding

// 修改标题对话框初始化逻辑
internal class EditTitleDialogInit(
    private val title: String,
    private val context: Context,
    private val onConfirm: ((String) -> Unit)?,
    private val onCancel: (() -> Unit)?,
) : (DialogEditTitleBinding, BaseDialog<DialogEditTitleBinding>) -> Unit {
    override fun invoke(
        binding: DialogEditTitleBinding,
        dialog: BaseDialog<DialogEditTitleBinding>,
    ) {
        binding.etTitle.setText(title)
        // The watcher is attached only after setText, so the starting count must be set by hand
        // here.
        binding.tvCount.text = "${title.length}/50"
        binding.etTitle.addTextChangedListener(EditTitleTextWatcher(binding))

        // 清除按钮只负责清空文本
        binding.rlDelete.setOnClickListener {
            binding.etTitle.setText("")
            binding.tvCount.text = "0/50"
        }

        binding.btnConfirm.setOnClickListener {
            // The text is trimmed, so an all-space title reaches onConfirm as an empty string.
            val editedTitle = binding.etTitle.text.toString().trim()
            onConfirm?.invoke(editedTitle)
            dialog.dismiss()
        }

        binding.btnCancel.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }

        // 聚焦输入框
        binding.etTitle.requestFocus()

        // 根据键盘高度更新占位视图，避免遮挡按钮
        val rootView = when (context) {
            is Activity -> context.window.decorView.rootView
            else -> {
                // Without an Activity the dialog's own window is used. A missing window or decor
                // view leaves rootView null, so no listener is added.
                val dialogWindow = dialog.window
                if (dialogWindow != null) {
                    val decorView = dialogWindow.decorView
                    if (decorView != null) {
                        decorView.rootView
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }

        // Keyboard height is screen height minus the bottom of the visible frame. For example, a
        // 2400 screen with bottom 1500 gives 900, which beats both 600 and 100, so the placeholder
        // shows at 900 px. A bottom of 2300 gives 100 and hides it.
        val adjustPlaceholder = {
            val rect = Rect()
            rootView?.getWindowVisibleDisplayFrame(rect)
            val screenHeight = when (context) {
                is Activity -> {
                    // API 30 and up read the window bounds, and older versions read the real
                    // display metrics.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        context.windowManager.currentWindowMetrics.bounds.height()
                    } else {
                        val displayMetrics = DisplayMetrics()
                        @Suppress("DEPRECATION")
                        context.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                        displayMetrics.heightPixels
                    }
                }
                else -> context.resources.displayMetrics.heightPixels
            }
            val keypadHeight = screenHeight - rect.bottom
            if (screenHeight > 0 && keypadHeight > (screenHeight / 4) && keypadHeight > 100) {
                binding.dialogPlaceholderView.visibility = View.VISIBLE
                binding.dialogPlaceholderView.layoutParams.height = keypadHeight
                binding.dialogPlaceholderView.requestLayout()
            } else {
                binding.dialogPlaceholderView.visibility = View.GONE
            }
        }

        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            adjustPlaceholder()
        }

        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)

        dialog.setOnDismissListener {
            rootView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        }
    }
}
