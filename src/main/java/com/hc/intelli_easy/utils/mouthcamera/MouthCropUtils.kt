/*
 * Computes a crop rectangle around a detected mouth box. The window's width comes from the mouth
 * width, with a floor tied to the image width, and is centred horizontally on the mouth. It
 * reaches further below the mouth than above it, and its height is kept between 55% and 90% of the
 * width. The function keeps no state and always returns a non-empty rectangle inside [0, width] x
 * [0, height].
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.graphics.Rect
import kotlin.math.max
import kotlin.math.roundToInt

object MouthCropUtils {

    fun createExpandedMouthRect(
        mouthRect: Rect,
        imageWidth: Int,
        imageHeight: Int,
        bottomExpand: Float = 0.55f
    ): Rect {
        val safeImageWidth = imageWidth.coerceAtLeast(1)
        val safeImageHeight = imageHeight.coerceAtLeast(1)

        val mouthWidth = mouthRect.width().coerceAtLeast(1).toFloat()
        val mouthHeight = mouthRect.height().coerceAtLeast(1).toFloat()

        // The width is 1.2x the mouth width but never below 24% of the image width; e.g. a 100 px
        // mouth in a 640 px image gives max(120, 153.6) = 153.6.
        val baseSize = max(
            mouthWidth * 1.20f,
            safeImageWidth * 0.24f
        )

        val tunedBaseSize = baseSize

        var left = mouthRect.centerX() - tunedBaseSize / 2f
        var right = mouthRect.centerX() + tunedBaseSize / 2f

        var top = mouthRect.top - mouthHeight * 0.15f
        var bottom = mouthRect.bottom + mouthHeight * bottomExpand.coerceAtLeast(0f)

        val minHeight = tunedBaseSize * 0.55f
        // A window that is too short is stretched around a centre moved down by 12% of the mouth
        // height; e.g. 194..262 (68 px) with base 153.6 needs 84.48 px, so centre 232.8 gives
        // 190.56..275.04.
        if (bottom - top < minHeight) {
            val center = (top + bottom) / 2f + mouthHeight * 0.12f
            top = center - minHeight / 2f
            bottom = center + minHeight / 2f
        }

        // 限制最大高度
        val maxHeight = tunedBaseSize * 0.90f
        // A large bottomExpand can trigger this; the window is trimmed with the same downward
        // centre shift.
        if (bottom - top > maxHeight) {
            val center = (top + bottom) / 2f + mouthHeight * 0.12f
            top = center - maxHeight / 2f
            bottom = center + maxHeight / 2f
        }

        // Each edge is clamped only on its own side, so a window past the border is cut, not
        // shifted; the example rounds to 73, 191, 227, 275.
        var finalLeft = left.roundToInt().coerceAtLeast(0)
        var finalTop = top.roundToInt().coerceAtLeast(0)
        var finalRight = right.roundToInt().coerceAtMost(safeImageWidth)
        var finalBottom = bottom.roundToInt().coerceAtMost(safeImageHeight)

        // Reached when the mouth lies outside the image; falls back to the raw mouth edges forced
        // inside with at least 1 px.
        if (finalRight <= finalLeft) {
            finalLeft = mouthRect.left.coerceIn(0, safeImageWidth - 1)
            finalRight = mouthRect.right.coerceIn(finalLeft + 1, safeImageWidth)
        }

        if (finalBottom <= finalTop) {
            finalTop = mouthRect.top.coerceIn(0, safeImageHeight - 1)
            finalBottom = mouthRect.bottom.coerceIn(finalTop + 1, safeImageHeight)
        }

        return Rect(finalLeft, finalTop, finalRight, finalBottom)
    }
}
