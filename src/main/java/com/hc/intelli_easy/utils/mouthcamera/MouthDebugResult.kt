/*
 * Holds a check outcome, the optional mouth box and diagnostic text lines.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.graphics.Rect

data class MouthDebugResult(
    val result: MouthCheckResult,
    val mouthRect: Rect?,
    val debugLines: List<String>
)
