package com.hc.intelli_easy.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard is open, from the part of the window it covers (more than a
 * quarter counts as open). The callback hears only changes.
 */
class KeyboardListener private constructor(private val activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {
    private var callback: ((isOpen: Boolean, height: Int) -> Unit)? = null
    private var isOpen = false

    companion object {
        fun attach(activity: Activity): KeyboardListener = KeyboardListener(activity).also {
            activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(it)
        }
    }

    fun setCallback(callback: (isOpen: Boolean, height: Int) -> Unit): KeyboardListener {
        this.callback = callback
        return this
    }

    override fun onGlobalLayout() {
        val decorView = activity.window.decorView
        val r = Rect()
        decorView.getWindowVisibleDisplayFrame(r)
        val screenHeight = decorView.rootView.height
        val keyboardHeight = screenHeight - r.bottom
        val open = keyboardHeight > screenHeight / 4
        if (open != isOpen) {
            isOpen = open
            callback?.invoke(open, if (open) keyboardHeight else 0)
        }
    }

    fun detach() {
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        callback = null
    }
}
