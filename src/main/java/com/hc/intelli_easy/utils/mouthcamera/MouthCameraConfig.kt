/*
 * Holds fixed tuning values for mouth photo capture: the target capture size, mouth-open ratio and
 * gap thresholds, ratios that size and place the mouth crop box, and JPEG quality.
 */
package com.hc.intelli_easy.utils.mouthcamera

/**
 * 口腔拍摄的脸部展示配置
 */
object MouthCameraConfig {
    const val CAMERA_CAPTURE_TARGET_WIDTH = 1440
    const val CAMERA_CAPTURE_TARGET_HEIGHT = 1920
    const val MOUTH_OPEN_RATIO_THRESHOLD = 0.16f
    const val MOUTH_OPEN_GAP_THRESHOLD = 0.032f

    const val MOUTH_CROP_MIN_WIDTH_IMAGE_RATIO = 0.24f

    const val MOUTH_CROP_HORIZONTAL_SCALE = 1.2f

    const val MOUTH_CENTER_RATIO = 0.50f
    const val MOUTH_CROP_DOWN_EXPAND_RATIO = 0.55f
    const val MOUTH_CROP_DOWN_EXPAND_RATIO_WHEN_OPEN_INSUFFICIENT = 1.05f
    const val MOUTH_CROP_UP_EXPAND_RATIO = 0.15f
    const val MOUTH_CROP_MIN_HEIGHT_WIDTH_RATIO = 0.55f
    const val MOUTH_CROP_MAX_HEIGHT_WIDTH_RATIO = 0.9f
    const val MOUTH_CROP_VERTICAL_CENTER_OFFSET_RATIO = 0.12f
    const val CAMERA_JPEG_QUALITY = 100
}
