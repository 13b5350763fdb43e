/*
 * Adds a Context extension that puts non-empty text on the system clipboard as plain text labeled
 * copy_text. Null or empty text does nothing.
 */
@file:JvmName("BaseActivityKt")

package com.hc.intelli_easy.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

fun Context.copyToClipboard(
    text: String?,
    hint: String? = "复制成功" // 可空默认值
) {
    if (text.isNullOrEmpty()) return

    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    ClipData.newPlainText("copy_text", text).also { clip ->
        clipboard.setPrimaryClip(clip)
    }
}
