/*
 * A clickable text span that opens one of two policy pages in the second web screen. It picks the
 * page by which phrase its slice of the text contains. It also draws the slice in the app's
 * primary colour with no underline. The constructor receives the full text plus the start and end
 * offsets of the slice.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.hc.intelli_easy.R
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb

/**
 * 点击事件产生类
 */
class ClickableTermsSpan(
    private val text: String,
    private val start: Int,
    private val end: Int,
    private val context: Context,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // The offsets must lie within text with start <= end, or substring throws when the span is
        // clicked.
        val spannableText = text.substring(start, end)
        when {
            // The branches are checked in order, so a slice holding both phrases opens only the
            // terms page, and a slice holding neither does nothing.
            spannableText.contains("用户协议") -> {
                // 跳转服务协议页面
                SecondWebActivity.navigateToSecondActivity(
                    context, OpenNewWeb(url = "${NetworkConfig.basePrivacy}/terms-of-service.html",appbarHidden = "0", title = "恒智易服务协议", barType = "3")
                )
            }

            spannableText.contains("隐私政策") -> {
                // 跳转隐私页面
                SecondWebActivity.navigateToSecondActivity(
                    context, OpenNewWeb(url = "${NetworkConfig.basePrivacy}/privacy-policy.html",appbarHidden = "0", title = "恒智易隐私政策", barType = "3")
                )
            }
        }

    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // The colour is set after super so it replaces the default link colour.
        ds.color = ContextCompat.getColor(context, R.color.primary)
        ds.isUnderlineText = false
    }
}
