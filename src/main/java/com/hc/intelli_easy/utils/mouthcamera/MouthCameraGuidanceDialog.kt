/*
 * Shows a guidance sheet at the bottom of the screen, full width, whose title has one phrase in
 * colour. The close icon and the confirm button both just dismiss it and report the click for
 * tracking. Every dismissal, whichever way it happens, invokes onDialogClosed through the dismiss
 * listener.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.hc.intelli_easy.R
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class MouthCameraGuidanceDialog(
        context: Context,
        private val onDialogClosed: () -> Unit
) : Dialog(context, R.style.MouthGuidanceDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_mouth_camera_guidance)

        // Find views
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val ivClose = findViewById<ImageView>(R.id.iv_close)
        val btnConfirm = findViewById<TextView>(R.id.btn_confirm)

        // Highlight the brand part of the title
        val fullTitle = "上传图片帮你智能AI解读"
        val highlightText = "智能AI解读"
        val spannableText = SpannableStringBuilder(fullTitle)
        val startIndex = fullTitle.indexOf(highlightText)
        // If the title text stops containing the phrase, indexOf gives -1 and the plain title is
        // shown. The span end is exclusive, so it covers exactly the phrase.
        if (startIndex != -1) {
            spannableText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#7948EA")),
                    startIndex,
                    startIndex + highlightText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvTitle.text = spannableText

        // Setup listeners
        ivClose.setOnClickListener {
            // Neither button calls onDialogClosed directly; the dismiss listener set below does,
            // so back-press dismissal also reaches it.
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        btnConfirm.setOnClickListener {
            dismiss()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // Callback when dismissed
        setOnDismissListener { onDialogClosed.invoke() }
    }

    override fun onStart() {
        super.onStart()
        val window = window ?: return
        val params = window.attributes

        // Bottom gravity, full width, height wrapping content
        params.gravity = android.view.Gravity.BOTTOM
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Changes to the attributes object take effect only once it is assigned back. This runs in
        // onStart, so the layout is applied each time the dialog is shown.
        window.attributes = params
    }
}
