/*
 * Keeps the counter label in step with the title field by writing the current length over 50 on
 * every text change.
 */
package com.hc.intelli_easy.utils

import android.text.Editable
import android.text.TextWatcher
import com.hc.intelli_easy.databinding.DialogEditTitleBinding

// 文本监听器，用于更新字符计数
internal class EditTitleTextWatcher(
    private val binding: DialogEditTitleBinding,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence counts as zero.
        val length = s?.length ?: 0
        binding.tvCount.text = "$length/50"
    }
    override fun afterTextChanged(s: Editable?) {}
}
