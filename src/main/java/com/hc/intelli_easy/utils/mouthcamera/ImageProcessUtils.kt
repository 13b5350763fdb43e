/*
 * Turns camera JPEG files into upright, size-limited or cropped images for mouth detection and
 * upload, holding no state between calls. Each method reads the EXIF orientation, decodes with
 * BitmapFactory and bakes the rotation into the pixels with a Matrix, adding a horizontal flip
 * where asked. The in-place rewriters then reset the orientation tag to NORMAL. getDetectionBitmap
 * yields a downsampled upright bitmap; a box found on it, passed with that bitmap's size, lets
 * cropHighResImage map back to raw pixels and decode only that region at full resolution.
 * Exceptions are printed, and the input path, or null, is returned.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Base64
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * 图片处理工具类
 */
object ImageProcessUtils {

    /**
     * 图片压缩
     * @param imagePath 原始图片路径
     * @return 压缩后的图片路径
     */
    fun compressImage(imagePath: String): String {
        // Every exit returns imagePath, whether the file was rewritten, the decode failed or
        // something threw.
        try {
            // Orientation is read before the file is overwritten below, because Bitmap.compress
            // writes a JPEG with no EXIF block.
            val exifInterface = ExifInterface(imagePath)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var degrees = 0f
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270f
            }

            // 1. 获取图片尺寸
            val options = BitmapFactory.Options()
            // With this flag set, decodeFile fills only outWidth and outHeight and allocates no
            // pixels. The same options object is reused for the real decode, so the flag is
            // cleared before that decode.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)

            val srcWidth = options.outWidth
            val srcHeight = options.outHeight

            // 2. 计算采样率
            var sampleSize = 1
            // The limit applies to stored, unrotated sides. For example, 4000x3000 gives
            // round(3.70)=4 and round(1.56)=2, so sampleSize is 4 and the decode is 1000x750.
            // Because ratios are rounded, 1500x1000 gives round(1.39)=1 and decodes at full size.
            if (srcWidth > 1080 || srcHeight > 1920) {
                val widthRatio = Math.round(srcWidth.toFloat() / 1080)
                val heightRatio = Math.round(srcHeight.toFloat() / 1920)
                sampleSize = Math.max(widthRatio, heightRatio)
            }

            // 3. 采样压缩
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            val scaledBitmap = BitmapFactory.decodeFile(imagePath, options) ?: return imagePath

            // 4. 根据 Exif 旋转图片
            val matrix = Matrix()
            if (degrees != 0f) matrix.postRotate(degrees)

            // 旋转后的位图 (如果未进行旋转，就直接引用采样后的位图，如果旋转了，就生成新的位图)
            val rotatedBitmap = if (degrees != 0f) {
                // With a matrix, createBitmap allocates a bitmap sized to the rotated bounds, so
                // 90 or 270 degrees swap width and height.
                Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
            } else {
                scaledBitmap
            }

            // 5. 保存图片到原始文件路径
            FileOutputStream(imagePath).use { fos ->
                // JPEG 质量 80
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            }

            // 清理内存（注意：rotatedBitmap 可能就是 scaledBitmap，所以要防止重复 recycle）
            if (rotatedBitmap != scaledBitmap) {
                rotatedBitmap.recycle()
            }
            scaledBitmap.recycle()

            // 6. 修正 Exif 方向，防止旋转后再次旋转
            val newExifInterface = ExifInterface(imagePath)
            // The instance made before the write describes the old file, so a new one is opened on
            // the rewritten JPEG before the tag is saved.
            newExifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            newExifInterface.saveAttributes()

            return imagePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imagePath
    }

    /**
     * 从高清原图中裁剪嘴部区域。
     *
     * 将检测图上的裁剪框映射到原图像素坐标后直接按区域解码，
     * 再按 EXIF 方向旋转，前置摄像头时做水平镜像。
     *
     * @param rawImagePath  高清原图路径
     * @param detectionRect 检测 bitmap 上的嘴部裁剪区域
     * @param detectionWidth 检测 bitmap 的宽度
     * @param detectionHeight 检测 bitmap 的高度
     * @param mirrorForFrontCamera 是否前置摄像头（需要镜像）
     * @return 裁剪后的高清图路径，失败时返回原图路径
     */
    fun cropHighResImage(
        rawImagePath: String,
        detectionRect: Rect,
        detectionWidth: Int,
        detectionHeight: Int,
        mirrorForFrontCamera: Boolean
    ): String {
        // Returns the path of a new full-resolution crop beside the original. It returns
        // rawImagePath when the clamped box is empty, the region decode gives null, or anything
        // throws. The original file is only read.
        try {
            // 1. 读取 EXIF 方向（用于计算坐标）
            val exifInterface = ExifInterface(rawImagePath)
            val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val rotationDegrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

            // 2. 获取原图尺寸
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(rawImagePath, options)
            val rawWidth = options.outWidth
            val rawHeight = options.outHeight

            // 3. 计算方向后的显示尺寸
            val displayWidth = if (rotationDegrees == 90f || rotationDegrees == 270f) rawHeight else rawWidth
            val displayHeight = if (rotationDegrees == 90f || rotationDegrees == 270f) rawWidth else rawHeight

            // 4. 坐标映射：detectionRect → 显示坐标
            val scaleX = displayWidth.toFloat() / detectionWidth
            val scaleY = displayHeight.toFloat() / detectionHeight

            val displayLeft = (detectionRect.left * scaleX).toInt()
            val displayTop = (detectionRect.top * scaleY).toInt()
            val displayRight = (detectionRect.right * scaleX).toInt()
            val displayBottom = (detectionRect.bottom * scaleY).toInt()

            // 5. 前置摄像头镜像：在显示坐标上水平翻转
            val mirroredLeft = if (mirrorForFrontCamera) displayWidth - displayRight else displayLeft
            val mirroredTop = displayTop
            val mirroredRight = if (mirrorForFrontCamera) displayWidth - displayLeft else displayRight
            val mirroredBottom = displayBottom

            // 6. EXIF 旋转：显示坐标 → raw pixel 坐标（坐标映射，非图像旋转）
            val left: Int
            val top: Int
            val right: Int
            val bottom: Int

            // Inverts the EXIF rotation corner by corner. Continuing the 90-degree example without
            // a mirror, display (400,800,1200,1600) maps to raw left=800, top=3000-1200=1800,
            // right=1600, bottom=3000-400=2600, which lies inside raw 4000x3000.
            when (rotationDegrees) {
                90f -> {
                    // raw_x = y, raw_y = displayW - x
                    left = mirroredTop
                    top = displayWidth - mirroredRight
                    right = mirroredBottom
                    bottom = displayWidth - mirroredLeft
                }
                180f -> {
                    // raw_x = rawW - x, raw_y = rawH - y
                    left = rawWidth - mirroredRight
                    top = rawHeight - mirroredBottom
                    right = rawWidth - mirroredLeft
                    bottom = rawHeight - mirroredTop
                }
                270f -> {
                    // raw_x = displayH - y, raw_y = x
                    left = displayHeight - mirroredBottom
                    top = mirroredLeft
                    right = displayHeight - mirroredTop
                    bottom = mirroredRight
                }
                else -> {
                    // 0°: 无旋转
                    left = mirroredLeft
                    top = mirroredTop
                    right = mirroredRight
                    bottom = mirroredBottom
                }
            }

            // 7. 裁剪区域限制在原图范围内
            val rect = Rect(
                left.coerceAtLeast(0),
                top.coerceAtLeast(0),
                right.coerceAtMost(rawWidth),
                bottom.coerceAtMost(rawHeight)
            )

            // Clamping can leave a box that was fully outside the image with zero or negative
            // size; such a box is not decoded.
            if (rect.right <= rect.left || rect.bottom <= rect.top) {
                return rawImagePath
            }

            // BitmapRegionDecoder decodes only the requested rectangle, so a small mouth area
            // comes from a large photo at full resolution without a bitmap for the whole image.
            val regionDecoder = BitmapRegionDecoder.newInstance(rawImagePath, false)

            val regionOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inSampleSize = 1
            }
            val croppedBitmap = regionDecoder.decodeRegion(rect, regionOptions)
                ?: return rawImagePath

            // 8. 按 EXIF 方向旋转，前置摄像头再水平镜像
            val matrix = Matrix()
            // Rotation comes first and the flip after it, so the flip acts on the upright picture.
            // The output therefore matches the orientation and mirroring of the detection view.
            if (rotationDegrees != 0f) {
                matrix.postRotate(rotationDegrees)
            }
            if (mirrorForFrontCamera) {
                matrix.postScale(-1f, 1f, croppedBitmap.width / 2f, croppedBitmap.height / 2f)
            }
            val finalBitmap = Bitmap.createBitmap(
                croppedBitmap, 0, 0, croppedBitmap.width, croppedBitmap.height, matrix, true
            )

            val originalFile = File(rawImagePath)
            // Written next to the original with a highres_cropped_ prefix at JPEG quality 100. An
            // earlier file of that name is overwritten.
            val croppedFile = File(originalFile.parent, "highres_cropped_${originalFile.name}")
            FileOutputStream(croppedFile).use { fos ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }

            Log.d(
                "ImageProcessUtils",
                "High-res mouth crop raw=${rawWidth}x${rawHeight}, detection=${detectionWidth}x${detectionHeight}, rect=${detectionRect}, rawRect=${rect}, output=${finalBitmap.width}x${finalBitmap.height}"
            )

            // With an identity matrix, createBitmap can return its source, so the final bitmap is
            // recycled separately only when it is a distinct object.
            if (finalBitmap != croppedBitmap) {
                finalBitmap.recycle()
            }
            croppedBitmap.recycle()
            regionDecoder.recycle()

            return croppedFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return rawImagePath
    }

    /**
     * 图片裁剪：根据 cropRect 进行裁剪
     * @param imagePath 原始图片路径
     * @param cropRect 裁剪区域
     * @return 裁剪后的图片路径
     */
    fun cropImage(imagePath: String, cropRect: Rect): String {
        // Decodes the whole file at full size with no EXIF rotation. cropRect is therefore taken
        // in the stored pixel coordinates, not in an upright or downsampled view. The source file
        // is left as is.
        try {
            // 1. 加载原图
            val originalBitmap = BitmapFactory.decodeFile(imagePath) ?: return imagePath

            // 2. 根据 cropRect 裁剪 Bitmap
            val left = cropRect.left.coerceAtLeast(0)
            // For example, (-20,10,5000,900) on a 4000x3000 bitmap becomes (0,10,4000,900).
            val top = cropRect.top.coerceAtLeast(0)
            val right = cropRect.right.coerceAtMost(originalBitmap.width)
            val bottom = cropRect.bottom.coerceAtMost(originalBitmap.height)

            // 确保裁剪区域有效
            if (left >= right || top >= bottom) {
                originalBitmap.recycle()
                return imagePath
            }

            val croppedBitmap = Bitmap.createBitmap(
                originalBitmap,
                left,
                top,
                right - left,
                bottom - top
            )

            // 3. 将裁剪后的图片另存为带 cropped_ 前缀的同目录文件
            val originalFile = File(imagePath)
            val croppedFile = File(originalFile.parent, "cropped_${originalFile.name}")

            FileOutputStream(croppedFile).use { fos ->
                // 裁剪主图保持较高质量 90 即可
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            }

            croppedBitmap.recycle()
            originalBitmap.recycle()

            return croppedFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imagePath
    }

    /**
     * 修复前置摄像头图片：基于EXIF调整方向，并按需执行水平镜像
     * @param imagePath 原始图片路径
     * @param mirror 是否开启左右翻转
     * @return 处理后的图片路径
     */
    fun fixFrontCameraImage(imagePath: String, mirror: Boolean): String {
        // Runs the same decode, sampling and EXIF rotation as compressImage, plus an optional
        // flip, and saves over the original at quality 85. It returns imagePath on every path.
        try {
            // 1. 获取Exif信息以确定旋转角度
            val exifInterface = ExifInterface(imagePath)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var degrees = 0f
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270f
            }

            // 2. 获取图片尺寸
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)

            val srcWidth = options.outWidth
            val srcHeight = options.outHeight

            // 3. 计算采样率
            var sampleSize = 1
            if (srcWidth > 1080 || srcHeight > 1920) {
                val widthRatio = Math.round(srcWidth.toFloat() / 1080)
                val heightRatio = Math.round(srcHeight.toFloat() / 1920)
                sampleSize = Math.max(widthRatio, heightRatio)
            }

            // 4. 采样压缩
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            val scaledBitmap = BitmapFactory.decodeFile(imagePath, options) ?: return imagePath

            // 5. 创建变换矩阵：旋转 + 水平镜像
            val matrix = Matrix()
            if (degrees != 0f) {
                matrix.postRotate(degrees)
            }

            // 水平镜像（左右翻转）
            if (mirror) {
                // The flip follows the rotation, so it mirrors the upright picture. createBitmap
                // moves the transformed bounds to the new bitmap's origin, so the pivot here
                // affects only translation.
                matrix.postScale(-1f, 1f, scaledBitmap.width / 2f, scaledBitmap.height / 2f)
            }

            // 6. 应用变换后的位图（此时图片已经是正确的方向）
            val transformedBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0, 0,
                scaledBitmap.width, scaledBitmap.height,
                matrix,
                true
            )

            // 7. 保存修改后的图片到原始文件路径
            FileOutputStream(imagePath).use { fos ->
                transformedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            }

            // 清理内存
            if (transformedBitmap != scaledBitmap) {
                transformedBitmap.recycle()
            }
            scaledBitmap.recycle()

            // 8. 图片已按 Exif 旋转并保存，Exif 方向设为 NORMAL，防止后续二次旋转
            val newExifInterface = ExifInterface(imagePath)
            newExifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            newExifInterface.saveAttributes()

            return imagePath
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return imagePath
    }

    /**
     * 获取用于人脸检测/口型检测的位图。
     * 图片按采样率缩放到 1080x1920 以内，并按 EXIF 旋转、按需镜像，原点在左上角。
     * 调用方负责 recycle。
     *
     * @param imagePath 原始图片路径
     * @param mirror 是否镜像翻转
     * @return 用于检测的 Bitmap，失败时返回 null
     */
    fun getDetectionBitmap(imagePath: String, mirror: Boolean): Bitmap? {
        // The returned bitmap's width and height are the detectionWidth and detectionHeight that
        // cropHighResImage uses to map boxes back to the raw file. It returns null on a failed
        // decode or any exception.
        try {
            val exifInterface = ExifInterface(imagePath)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

            var degrees = 0f
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270f
            }

            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, options)
            val srcWidth = options.outWidth
            val srcHeight = options.outHeight

            var sampleSize = 1
            // For example, a 4000x3000 file with rotation 90 decodes at sampleSize 4 to 1000x750
            // and comes out 750x1000 after rotation.
            if (srcWidth > 1080 || srcHeight > 1920) {
                val widthRatio = Math.round(srcWidth.toFloat() / 1080)
                val heightRatio = Math.round(srcHeight.toFloat() / 1920)
                sampleSize = Math.max(widthRatio, heightRatio)
            }

            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            val scaledBitmap = BitmapFactory.decodeFile(imagePath, options) ?: return null

            val matrix = Matrix()
            if (degrees != 0f) {
                matrix.postRotate(degrees)
            }
            if (mirror) {
                // Because the flip follows the rotation, boxes found on the result are in mirrored
                // upright coordinates, which cropHighResImage unmirrors when its flag is set.
                matrix.postScale(-1f, 1f, scaledBitmap.width / 2f, scaledBitmap.height / 2f)
            }

            val finalBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0, 0,
                scaledBitmap.width, scaledBitmap.height,
                matrix,
                true
            )
            // Only the intermediate bitmap is freed here. The returned one belongs to the caller;
            // when createBitmap hands back its source, that same object is returned.
            if (finalBitmap != scaledBitmap) {
                scaledBitmap.recycle()
            }
            return finalBitmap
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 将图片文件转换为Base64编码字符串
     * @param imagePath 图片文件路径
     * @return Base64编码字符串，转换失败返回null
     */
    fun imageToBase64(imagePath: String): String? {
        // Reads the whole file into memory and returns a data URI labelled image/jpeg, whatever
        // format the file holds. A missing file or a read error gives null.
        try {
            val file = File(imagePath)
            if (!file.exists()) {
                return null
            }

            // 读取文件内容为字节数组
            val bytes = file.readBytes()

            // 转换为Base64编码字符串（不换行）
            val base64String = Base64.encodeToString(bytes, Base64.NO_WRAP)

            // 添加 data:image/jpeg;base64, 前缀
            return "data:image/jpeg;base64," + base64String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
