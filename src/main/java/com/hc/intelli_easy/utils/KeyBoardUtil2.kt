package com.hc.intelli_easy.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * With a transparent status bar, adjustResize no longer shrinks the content for the soft keyboard.
 * Once enabled, this sets the content's height to the visible frame while the keyboard is up
 * (more than a quarter of the screen hidden) and restores it when the keyboard goes.
 */
class KeyBoardUtil2 {
    private var contentView: View? = null
    private var usableHeight = 0
    private var visibleHeight = 0
    private var resizeEnable = false

    fun init(activity: Activity): KeyBoardUtil2 {
        val content = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) ?: return this
        contentView = content
        usableHeight = content.height
        content.viewTreeObserver.addOnGlobalLayoutListener { adjustForKeyboard() }
        return this
    }

    fun resizeScreenEnable(enable: Boolean) {
        resizeEnable = enable
    }

    private fun adjustForKeyboard() {
        val content = contentView ?: return
        if (usableHeight == 0) usableHeight = content.height
        if (!resizeEnable) return
        val r = Rect()
        content.getWindowVisibleDisplayFrame(r)
        val newVisibleHeight = r.bottom
        if (newVisibleHeight == visibleHeight) return
        val rootHeight = content.rootView.height
        content.layoutParams.height = if (rootHeight - newVisibleHeight > rootHeight / 4) newVisibleHeight else usableHeight
        content.requestLayout()
        visibleHeight = newVisibleHeight
    }
}
