package com.hc.intelli_easy.utils.mouthcamera

import android.graphics.Bitmap
import android.graphics.Rect
import android.widget.Toast

/**
 * Result of a captured photo's mouth detection. An open mouth is cropped from the full-resolution
 * photo and shown for confirmation; anything else shows the detector's prompt and returns to the
 * camera.
 */
class AnalyzeAndCropCallback(
    private val detectionBitmap: Bitmap,
    private val rawPath: String,
    private val isFrontCamera: Boolean,
    private val activity: MouthCameraActivity
) : (MouthCheckResult, Rect?) -> Unit {
    override fun invoke(result: MouthCheckResult, mouthRect: Rect?) {
        if (result == MouthCheckResult.MOUTH_OPEN && mouthRect != null) {
            val cropRect = MouthCropUtils.createExpandedMouthRect(mouthRect, detectionBitmap.width, detectionBitmap.height)
            val croppedPath = ImageProcessUtils.cropHighResImage(
                rawPath, cropRect, detectionBitmap.width, detectionBitmap.height, isFrontCamera
            )
            activity.runOnUiThread {
                activity.showPreviewUI(croppedPath)
                activity.currentPhotoPath = croppedPath
            }
        } else {
            activity.runOnUiThread {
                activity.hideLoadingUI()
                Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                activity.showCameraUI()
            }
        }
    }
}
