package com.hc.intelli_easy.utils

import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.widget.TextView
import com.hc.intelli_easy.R

/**
 * The one loading dialog of the app (layout dialog_loading). [listener] runs when the user backs
 * out of it or touches outside, whether or not the dialog itself may be cancelled.
 */
object LoadingUtils {
    private var dialog: Dialog? = null

    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context,
        isCancelable: Boolean = true,
        cancelOnTouchOutside: Boolean = true,
        message: String? = null,
        listener: (() -> Unit)? = null
    ) {
        dismiss()
        dialog = Dialog(context, R.style.LoadingDialogStyle).apply {
            setContentView(R.layout.dialog_loading)
            if (message != null) findViewById<TextView>(R.id.tvMessage).text = message
            setCanceledOnTouchOutside(cancelOnTouchOutside)
            setCancelable(isCancelable)
            setOnCancelListener { listener?.invoke() }
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
                    dismiss()
                    listener()
                    true
                } else false
            }
            show()
        }
    }

    @JvmStatic
    fun dismiss() {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    /** Called when an activity is destroyed, so no dialog outlives its window. */
    @JvmStatic
    fun onDestroy() {
        dismiss()
    }
}
