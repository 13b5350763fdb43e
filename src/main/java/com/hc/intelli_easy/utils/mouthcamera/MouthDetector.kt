/*
 * Finds the largest face in a bitmap with ML Kit contour detection, decides whether its mouth is
 * open, and returns a mouth rectangle in the caller's bitmap coordinates. A caller's bitmap runs
 * through a fixed chain of detection attempts, one at a time. Each attempt may shrink the picture
 * onto a padded canvas or rotate it before detection. The first attempt that returns any face, or
 * the last attempt, supplies the result. Rectangles found on a transformed copy are mapped back
 * through the inverse rotation and scaling before the callback fires. The three detector clients
 * are built once and shared by every call.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

object MouthDetector {

    /**
     * Describes one detection pass: which shared detector to use and how the input is transformed
     * first, with a rotation in degrees and a scale factor that is 1 for no shrinking.
     */
    data class FaceDetectionAttempt(
        val name: String,
        val detector: FaceDetector,
        val rotationDegrees: Int = 0,
        val scaleRatio: Float = 1f
    ) {
        /**
         * True when the attempt bitmap differs geometrically from the input. A rotation of 360
         * normalizes to 0, and a scale at or above 0.999 counts as unscaled.
         */
        fun requiresCoordinateMapping(): Boolean {
            return normalizeRotationDegrees(rotationDegrees) != 0 || scaleRatio < 0.999f
        }
    }

    /**
     * Holds the bitmap actually sent to ML Kit together with the parameters needed to undo it.
     * padLeft and padTop are the offsets of the shrunken image inside the unrotated canvas, and
     * shouldRecycle is true only for copies made here.
     */
    data class AttemptBitmap(
        val bitmap: Bitmap,
        val rotationDegrees: Int,
        val scaleRatio: Float,
        val padLeft: Float,
        val padTop: Float,
        val shouldRecycle: Boolean
    )

    /**
     * Minimum face sizes are fractions of image size, following ML Kit's setMinFaceSize. The
     * looser value lets fallback attempts report smaller faces.
     */
    private const val PRIMARY_MIN_FACE_SIZE = 0.15f
    private const val FALLBACK_MIN_FACE_SIZE = 0.05f
    /**
     * Shrink factor for the padded attempt: the image is redrawn at 86% of each side, centred,
     * leaving a 7% margin on each side.
     */
    private const val INSET_FACE_SCALE_RATIO = 0.86f

    /**
     * Contour mode ALL is required because every mouth measurement reads lip contours. Landmarks
     * and classification are switched off since nothing here reads them.
     */
    private fun createFaceDetectorOptions(performanceMode: Int, minFaceSize: Float) =
        FaceDetectorOptions.Builder()
            .setPerformanceMode(performanceMode)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setMinFaceSize(minFaceSize)
            .build()

    /**
     * The accurate, strict client is used only by the first attempt. The loose clients serve every
     * fallback.
     */
    private val primaryDetector = FaceDetection.getClient(
        createFaceDetectorOptions(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE, PRIMARY_MIN_FACE_SIZE)
    )

    private val looseAccurateDetector = FaceDetection.getClient(
        createFaceDetectorOptions(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE, FALLBACK_MIN_FACE_SIZE)
    )

    private val looseFastDetector = FaceDetection.getClient(
        createFaceDetectorOptions(FaceDetectorOptions.PERFORMANCE_MODE_FAST, FALLBACK_MIN_FACE_SIZE)
    )

    // 判断当前人脸是否属于可用的正脸帧。
    private const val MAX_FACE_YAW_DEGREES = 18f
    private const val MAX_FACE_ROLL_DEGREES = 20f
    /**
     * Width and height limits are in pixels of the bitmap that was sent to the detector, and the
     * comparison is strict, so a 120 px wide face fails.
     */
    private const val MIN_FACE_WIDTH = 120
    private const val MIN_FACE_HEIGHT = 120

    /**
     * Yaw is the Y Euler angle and roll the Z angle, both taken as absolute values. Pitch is not
     * checked.
     */
    private fun isFaceUsable(face: Face): Boolean {
        val yawAngle = abs(face.headEulerAngleY)
        val rollAngle = abs(face.headEulerAngleZ)
        val faceWidth = face.boundingBox.width()
        val faceHeight = face.boundingBox.height()
        return yawAngle <= MAX_FACE_YAW_DEGREES &&
                rollAngle <= MAX_FACE_ROLL_DEGREES &&
                faceWidth > MIN_FACE_WIDTH &&
                faceHeight > MIN_FACE_HEIGHT
    }

    // 只挑选面积最大的主体人脸。
    private fun selectMainFace(faces: List<Face>): Face? {
        // Chooses by bounding-box area; returns null for an empty list, and when two faces share
        // the largest area the first one listed wins.
        return faces.maxByOrNull { face ->
            face.boundingBox.width() * face.boundingBox.height()
        }
    }

    // 取出口型轮廓关键点，后续用于定位嘴部区域和判断张口状态。
    private fun getMouthPoints(face: Face): List<PointF> {
        // Upper-lip outer, upper inner, lower inner and lower outer contours are concatenated in
        // that order. A missing contour contributes nothing, so the list is empty only when all
        // four are absent.
        val upperOuter = face.getContour(FaceContour.UPPER_LIP_TOP)?.points ?: emptyList()
        val upperInner = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points ?: emptyList()
        val lowerInner = face.getContour(FaceContour.LOWER_LIP_TOP)?.points ?: emptyList()
        val lowerOuter = face.getContour(FaceContour.LOWER_LIP_BOTTOM)?.points ?: emptyList()
        return upperOuter + upperInner + lowerInner + lowerOuter
    }

    // 取嘴部轮廓关键点中心。
    private fun getMouthCenter(face: Face): PointF? {
        // Averages every lip contour point, so the centre is null exactly when getMouthPoints
        // returns nothing.
        val mouthPoints = getMouthPoints(face)
        if (mouthPoints.isEmpty()) return null
        val averageX = mouthPoints.map { it.x }.average().toFloat()
        val averageY = mouthPoints.map { it.y }.average().toFloat()
        return PointF(averageX, averageY)
    }

    // 计算检测框中央区域。
    private fun getCenterArea(bitmapWidth: Int, bitmapHeight: Int, centerRatio: Float): Rect {
        // Builds a centred rectangle covering centerRatio of each side. Example: 1000x800 with 0.5
        // gives 500x400, which yields Rect(250, 200, 750, 600).
        val areaWidth = bitmapWidth * centerRatio
        val areaHeight = bitmapHeight * centerRatio
        val left = ((bitmapWidth - areaWidth) / 2).toInt()
        val top = ((bitmapHeight - areaHeight) / 2).toInt()
        val right = (left + areaWidth).toInt()
        val bottom = (top + areaHeight).toInt()
        return Rect(left, top, right, bottom)
    }

    // 判断点是否位于中央检测区域内。
    private fun isPointInCenterArea(
        point: PointF,
        bitmapWidth: Int,
        bitmapHeight: Int,
        centerRatio: Float
    ): Boolean {
        // Same geometry as getCenterArea but kept in floats, with inclusive edges, so a point
        // exactly on the border counts as inside.
        val areaWidth = bitmapWidth * centerRatio
        val areaHeight = bitmapHeight * centerRatio
        val left = (bitmapWidth - areaWidth) / 2
        val top = (bitmapHeight - areaHeight) / 2
        val right = left + areaWidth
        val bottom = top + areaHeight
        return point.x in left..right && point.y in top..bottom
    }

    // 只取轮廓中间的若干个点（默认 5 个）。
    private fun centerPoints(points: List<PointF>, count: Int = 5): List<PointF> {
        // Returns the middle count points of a contour. Example: with 9 points and count 5, start
        // is (9-5)/2 = 2 and the sublist covers indices 2 to 6. A list no longer than count is
        // returned whole.
        if (points.size <= count) return points
        val safeCount = count.coerceAtLeast(1)
        val startIndex = ((points.size - safeCount) / 2).coerceAtLeast(0)
        val endIndex = (startIndex + safeCount).coerceAtMost(points.size)
        return points.subList(startIndex, endIndex)
    }

    // 判断嘴部状态。
    // 返回值只表示嘴部相对人脸的开合结果。
    private fun getMouthOpenState(face: Face, openThreshold: Float): MouthCheckResult {
        // The gap is measured between the inner lip edges, using only their middle points so that
        // the mouth corners, where the lips meet, do not pull the average toward zero.
        val upperPoints = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points ?: emptyList()
        val lowerPoints = face.getContour(FaceContour.LOWER_LIP_TOP)?.points ?: emptyList()
        if (upperPoints.isEmpty() || lowerPoints.isEmpty()) return MouthCheckResult.MOUTH_CLOSED

        val topLipY = centerPoints(upperPoints).map { it.y }.average().toFloat()
        val bottomLipY = centerPoints(lowerPoints).map { it.y }.average().toFloat()
        val mouthOpenDistance = abs(bottomLipY - topLipY)
        // Normalizing the gap by face width makes the threshold independent of distance to the
        // camera. Example: a 300 px face with threshold 0.032 needs a gap of at least 9.6 px. The
        // width is coerced to at least 1 to avoid dividing by zero.
        val faceWidth = face.boundingBox.width().coerceAtLeast(1)
        val mouthOpenRatio = mouthOpenDistance / faceWidth

        // 检测嘴巴高度与宽度的比例。
        val mouthPoints = getMouthPoints(face)
        if (mouthPoints.isEmpty()) return MouthCheckResult.MOUTH_CLOSED
        // The second test uses the whole-mouth bounding box. A mouth 100 px wide must be at least
        // 16 px tall to reach the 0.16 ratio.
        val mouthWidth = (mouthPoints.maxOf { it.x } - mouthPoints.minOf { it.x }).coerceAtLeast(1f)
        val mouthHeight = mouthPoints.maxOf { it.y } - mouthPoints.minOf { it.y }
        val mouthHeightWidthRatio = mouthHeight / mouthWidth

        // An adequate height-to-width ratio with too small a lip gap gives
        // MOUTH_OPEN_INSUFFICIENT. A low ratio gives MOUTH_CLOSED whatever the gap.
        val openEnough = mouthOpenRatio >= openThreshold
        val verticalEnough = mouthHeightWidthRatio >= 0.16f
        return when {
            openEnough && verticalEnough -> MouthCheckResult.MOUTH_OPEN
            verticalEnough -> MouthCheckResult.MOUTH_OPEN_INSUFFICIENT
            else -> MouthCheckResult.MOUTH_CLOSED
        }
    }

    // 根据检测到的嘴部轮廓点计算矩形。
    private fun calculateMouthRect(face: Face, bitmapWidth: Int, bitmapHeight: Int): android.graphics.Rect? {
        // The box spans all lip contour points, widened by 1% of its own width and height on each
        // side. Example: a 200x80 mouth grows by 2 px and 0.8 px, and the Int conversion truncates
        // that 0.8. Edges are clamped to the bitmap.
        val mouthPoints = getMouthPoints(face)
        if (mouthPoints.isEmpty()) return null

        val left = mouthPoints.minOf { it.x }
        val right = mouthPoints.maxOf { it.x }
        val top = mouthPoints.minOf { it.y }
        val bottom = mouthPoints.maxOf { it.y }
        val expandX = (right - left) * 0.01f
        val expandY = (bottom - top) * 0.01f
        return android.graphics.Rect(
            (left - expandX).toInt().coerceAtLeast(0),
            (top - expandY).toInt().coerceAtLeast(0),
            (right + expandX).toInt().coerceAtMost(bitmapWidth),
            (bottom + expandY).toInt().coerceAtMost(bitmapHeight)
        )
    }

    /**
     * Checks run in this order: main face, usability, mouth contour, then open state. An unusable
     * face reports NO_FACE, just like no face at all.
     */
    private fun checkMouthState(
        faces: List<Face>,
        bitmapWidth: Int,
        bitmapHeight: Int,
        centerRatio: Float
    ): Pair<MouthCheckResult, android.graphics.Rect?> {
        // 挑选画面中最大的人脸作为主体，其次判断是否为可用的正脸帧
        val face = selectMainFace(faces) ?: return MouthCheckResult.NO_FACE to null
        if (!isFaceUsable(face)) return MouthCheckResult.NO_FACE to null

        // 计算嘴部信息，嘴部轮廓点获取失败则终止进行
        val mouthRect = calculateMouthRect(face, bitmapWidth, bitmapHeight)
            ?: return MouthCheckResult.NO_MOUTH_CONTOUR to null

        val mouthState = getMouthOpenState(face, centerRatio)
        return mouthState to mouthRect
    }

    /**
     * Logs only how many points each lip contour returned, in the same four-contour order used by
     * getMouthPoints.
     */
    private fun appendMouthContourDebug(face: Face, debugLines: MutableList<String>) {
        val upperOuter = face.getContour(FaceContour.UPPER_LIP_TOP)?.points ?: emptyList()
        val upperInner = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points ?: emptyList()
        val lowerInner = face.getContour(FaceContour.LOWER_LIP_TOP)?.points ?: emptyList()
        val lowerOuter = face.getContour(FaceContour.LOWER_LIP_BOTTOM)?.points ?: emptyList()
        debugLines.add("嘴唇轮廓点数量: 上唇外侧=${upperOuter.size}, 上唇内侧=${upperInner.size}, 下唇内侧=${lowerInner.size}, 下唇外侧=${lowerOuter.size}")
    }

    /**
     * Repeats the decision rules of getMouthOpenState exactly, adding a log line for each measured
     * value and for the chosen outcome. Any change to the thresholds must be made in both methods.
     */
    private fun appendMouthOpenDebug(face: Face, openThreshold: Float, debugLines: MutableList<String>): MouthCheckResult {
        val upperPoints = face.getContour(FaceContour.UPPER_LIP_BOTTOM)?.points ?: emptyList()
        val lowerPoints = face.getContour(FaceContour.LOWER_LIP_TOP)?.points ?: emptyList()
        if (upperPoints.isEmpty() || lowerPoints.isEmpty()) {
            debugLines.add("张嘴判断失败: 缺少上唇内侧或下唇内侧轮廓点，按完全未张嘴处理。")
            return MouthCheckResult.MOUTH_CLOSED
        }

        val topLipY = centerPoints(upperPoints).map { it.y }.average().toFloat()
        val bottomLipY = centerPoints(lowerPoints).map { it.y }.average().toFloat()
        val mouthOpenDistance = abs(bottomLipY - topLipY)
        val faceWidth = face.boundingBox.width().coerceAtLeast(1)
        val mouthOpenRatio = mouthOpenDistance / faceWidth
        val openEnough = mouthOpenRatio >= openThreshold

        val mouthPoints = getMouthPoints(face)
        if (mouthPoints.isEmpty()) {
            debugLines.add("张嘴判断失败: 嘴唇轮廓点为空，按完全未张嘴处理。")
            return MouthCheckResult.MOUTH_CLOSED
        }
        val mouthWidth = (mouthPoints.maxOf { it.x } - mouthPoints.minOf { it.x }).coerceAtLeast(1f)
        val mouthHeight = mouthPoints.maxOf { it.y } - mouthPoints.minOf { it.y }
        val mouthHeightWidthRatio = mouthHeight / mouthWidth
        val verticalEnough = mouthHeightWidthRatio >= 0.16f

        debugLines.add(
            "上下唇间距=${formatFloat(mouthOpenDistance)}px，归一化=${formatFloat(mouthOpenRatio)}，阈值>=${formatFloat(openThreshold)}，${if (openEnough) "通过" else "失败"}"
        )
        debugLines.add(
            "嘴部高宽比=${formatFloat(mouthHeightWidthRatio)}，阈值>=${formatFloat(0.16f)}，${if (verticalEnough) "通过" else "失败"}"
        )

        return when {
            openEnough && verticalEnough -> {
                debugLines.add("张嘴判断通过。")
                MouthCheckResult.MOUTH_OPEN
            }
            verticalEnough -> {
                debugLines.add("张嘴幅度不足: 上下唇间距不足，但嘴部高宽比已达到最低要求。")
                MouthCheckResult.MOUTH_OPEN_INSUFFICIENT
            }
            else -> {
                debugLines.add("张嘴判断失败: 嘴部高宽比不足，按完全未张嘴处理。")
                MouthCheckResult.MOUTH_CLOSED
            }
        }
    }

    /**
     * This is the evaluation both public entry points actually use. Debug lines are always
     * gathered here and discarded later when debugging is off.
     */
    private fun checkMouthStateDebug(
        faces: List<Face>,
        bitmapWidth: Int,
        bitmapHeight: Int,
        centerRatio: Float,
        openThreshold: Float
    ): MouthDebugResult {
        val debugLines = mutableListOf<String>()
        debugLines.add("检测图尺寸: ${bitmapWidth}x${bitmapHeight}")
        debugLines.add("ML Kit 返回人脸数量: ${faces.size}")

        // No face at all returns NO_FACE with hints about image orientation and exposure.
        val face = selectMainFace(faces)
            ?: return MouthDebugResult(
                MouthCheckResult.NO_FACE,
                null,
                debugLines.apply {
                    add("未拿到任何人脸框，属于 ML Kit 真实未检出人脸。")
                    add("建议确认检测图方向是否正常、脸部是否完整入画、画面是否过暗或过曝。")
                }
            )

        val faceWidth = face.boundingBox.width()
        val faceHeight = face.boundingBox.height()
        val yawAngle = abs(face.headEulerAngleY)
        val rollAngle = abs(face.headEulerAngleZ)
        val yawOk = yawAngle <= MAX_FACE_YAW_DEGREES
        val rollOk = rollAngle <= MAX_FACE_ROLL_DEGREES
        val widthOk = faceWidth > MIN_FACE_WIDTH
        val heightOk = faceHeight > MIN_FACE_HEIGHT

        debugLines.add("主脸框: ${face.boundingBox}, 宽=$faceWidth, 高=$faceHeight")
        debugLines.add("左右转头 yaw=${formatFloat(yawAngle)}°, 阈值<=${formatFloat(MAX_FACE_YAW_DEGREES)}°，${if (yawOk) "通过" else "失败"}")
        debugLines.add("头部倾斜 roll=${formatFloat(rollAngle)}°, 阈值<=${formatFloat(MAX_FACE_ROLL_DEGREES)}°，${if (rollOk) "通过" else "失败"}")
        debugLines.add("脸部宽度=${faceWidth}px，阈值>${MIN_FACE_WIDTH}px，${if (widthOk) "通过" else "失败"}")
        debugLines.add("脸部高度=${faceHeight}px，阈值>${MIN_FACE_HEIGHT}px，${if (heightOk) "通过" else "失败"}")

        // Any failed usability condition ends the check with NO_FACE and no rectangle, after
        // listing every failed reason.
        if (!yawOk || !rollOk || !widthOk || !heightOk) {
            val failReasons = mutableListOf<String>()
            if (!yawOk) failReasons.add("左右转头角度过大")
            if (!rollOk) failReasons.add("头部倾斜角度过大")
            if (!widthOk) failReasons.add("脸部宽度过小")
            if (!heightOk) failReasons.add("脸部高度过小")
            debugLines.add("脸部可用性检查失败: ${failReasons.joinToString("、")}")
            return MouthDebugResult(MouthCheckResult.NO_FACE, null, debugLines.apply {
                add("正常流程仍会保持原提示: ${MouthCheckResult.NO_FACE.message}")
            })
        }

        // Contour counts are logged before the emptiness check, so the log shows zeros when
        // contours are missing.
        val mouthPoints = getMouthPoints(face)
        appendMouthContourDebug(face, debugLines)
        if (mouthPoints.isEmpty()) {
            debugLines.add("嘴唇轮廓点为空，ML Kit 检到了脸但没有返回可用嘴部轮廓。")
            return MouthDebugResult(MouthCheckResult.NO_MOUTH_CONTOUR, null, debugLines)
        }

        val mouthCenter = getMouthCenter(face)
        if (mouthCenter == null) {
            debugLines.add("嘴部中心计算失败，原因是嘴唇轮廓点不可用。")
            return MouthDebugResult(MouthCheckResult.NO_MOUTH_CONTOUR, null, debugLines)
        }

        val mouthRect = calculateMouthRect(face, bitmapWidth, bitmapHeight)
        if (mouthRect == null) {
            debugLines.add("嘴部矩形计算失败，原因是嘴唇轮廓点不可用。")
            return MouthDebugResult(MouthCheckResult.NO_MOUTH_CONTOUR, null, debugLines)
        }

        // The centre area is computed only for the log. The mouth position is not required to fall
        // inside it.
        val centerArea = getCenterArea(bitmapWidth, bitmapHeight, centerRatio)
        debugLines.add("嘴部原始框: $mouthRect")
        debugLines.add("嘴部中心: (${formatFloat(mouthCenter.x)}, ${formatFloat(mouthCenter.y)})，原中央检测区域: $centerArea，centerRatio=${formatFloat(centerRatio)}，已跳过居中校验")

        val mouthOpenResult = appendMouthOpenDebug(face, openThreshold, debugLines)
        // The crop percentages are log text only; no crop is made here. MOUTH_CLOSED still returns
        // the mouth rectangle, so callers get a box even for a closed mouth.
        when (mouthOpenResult) {
            MouthCheckResult.MOUTH_OPEN -> debugLines.add("裁剪策略: 张嘴检测通过，使用下方扩展嘴高 55%。")
            MouthCheckResult.MOUTH_OPEN_INSUFFICIENT -> debugLines.add("裁剪策略: 张嘴幅度不足，调试模式使用下方扩展嘴高 105%。")
            MouthCheckResult.MOUTH_CLOSED -> {
                debugLines.add("嘴部检测结论: ${mouthOpenResult.message}")
                return MouthDebugResult(mouthOpenResult, mouthRect, debugLines)
            }

            else -> Unit
        }
        debugLines.add("嘴部检测结论: ${mouthOpenResult.message}")
        return MouthDebugResult(mouthOpenResult, mouthRect, debugLines)
    }

    // 分析 Bitmap 中的嘴部状态并通过回调返回结果。
    fun analyzeImage(
        bitmap: Bitmap,
        centerRatio: Float = 0.5f,
        openThreshold: Float = 0.032f,
        callback: (MouthCheckResult, android.graphics.Rect?) -> Unit
    ) {
        // The debug chain runs with log collection off, and only the result and the rectangle are
        // forwarded. The callback runs from an ML Kit task listener, not before analyzeImage
        // returns.
        runDetectionAttempts(bitmap, centerRatio, openThreshold, false) { result ->
            callback(result.result, result.mouthRect)
        }
    }

    /**
     * Same chain as analyzeImage, but the callback receives the accumulated log of every attempt
     * that ran.
     */
    fun analyzeImageDebug(
        bitmap: Bitmap,
        centerRatio: Float = 0.5f,
        openThreshold: Float = 0.032f,
        callback: (MouthDebugResult) -> Unit
    ) {
        runDetectionAttempts(bitmap, centerRatio, openThreshold, true, callback)
    }

    /**
     * Maps any angle into 0..359, including negative ones. Example: -90 gives ((-90 % 360) + 360)
     * % 360 = 270.
     */
    private fun normalizeRotationDegrees(rotationDegrees: Int): Int {
        return ((rotationDegrees % 360) + 360) % 360
    }

    /**
     * Recycles only copies created by createAttemptBitmap, never the caller's bitmap, even if
     * shouldRecycle were set on it.
     */
    private fun releaseAttemptBitmap(attemptBitmap: AttemptBitmap, originalBitmap: Bitmap) {
        if (attemptBitmap.shouldRecycle && attemptBitmap.bitmap != originalBitmap) {
            attemptBitmap.bitmap.recycle()
        }
    }

    /**
     * Shrinking comes first and rotation second, so padLeft and padTop are measured in the
     * unrotated frame. mapPointToOriginalBitmap undoes the two steps in reverse order.
     */
    private fun createAttemptBitmap(bitmap: Bitmap, attempt: FaceDetectionAttempt): AttemptBitmap {
        // The scale is clamped to 0.1..1, so a ratio above 1 never enlarges the image.
        val scaleRatio = attempt.scaleRatio.coerceIn(0.1f, 1f)
        val scaledWidth = bitmap.width * scaleRatio
        val scaledHeight = bitmap.height * scaleRatio
        val padLeft = (bitmap.width - scaledWidth) / 2f
        val padTop = (bitmap.height - scaledHeight) / 2f
        var processedBitmap = bitmap
        var shouldRecycleProcessed = false

        // The shrunken image is centred on a canvas the size of the input, filled with a solid
        // colour. The face therefore becomes smaller relative to the frame while output dimensions
        // stay the same. Example: 1000x800 at 0.86 becomes 860x688, placed at (70, 56).
        if (scaleRatio < 0.999f) {
            processedBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(processedBitmap)
            canvas.drawColor(android.graphics.Color.rgb(114, 114, 114))
            canvas.drawBitmap(bitmap, null, RectF(padLeft, padTop, padLeft + scaledWidth, padTop + scaledHeight), null)
            shouldRecycleProcessed = true
        }

        val normalizedRotation = normalizeRotationDegrees(attempt.rotationDegrees)
        // Rotation uses Bitmap.createBitmap with the matrix and filtering enabled. For 90 and 270
        // the result's width and height are swapped.
        if (normalizedRotation != 0) {
            val matrix = Matrix().apply {
                postRotate(normalizedRotation.toFloat())
            }
            val rotatedBitmap = Bitmap.createBitmap(
                processedBitmap,
                0,
                0,
                processedBitmap.width,
                processedBitmap.height,
                matrix,
                true
            )
            // The padded intermediate is released once the rotated copy exists. The returned flag
            // then marks the rotated bitmap as owned.
            if (shouldRecycleProcessed) {
                processedBitmap.recycle()
            }
            processedBitmap = rotatedBitmap
            shouldRecycleProcessed = true
        }

        return AttemptBitmap(processedBitmap, normalizedRotation, scaleRatio, padLeft, padTop, shouldRecycleProcessed)
    }

    /**
     * Undoes rotation first and then padding and scale. Both steps use the input dimensions, which
     * the padded canvas shares.
     */
    private fun mapPointToOriginalBitmap(
        point: PointF,
        attemptBitmap: AttemptBitmap,
        originalWidth: Int,
        originalHeight: Int
    ): PointF {
        // Inverts an Android clockwise rotation. For 90°, the original point (x, y) landed at (H -
        // y, x), so (u, v) maps back to (v, H - u). For 270°, (x, y) landed at (y, W - x), so (u,
        // v) maps back to (W - v, u).
        val rotatedPoint = when (attemptBitmap.rotationDegrees) {
            90 -> PointF(
                point.y,
                originalHeight - point.x
            )
            180 -> PointF(
                originalWidth - point.x,
                originalHeight - point.y
            )
            270 -> PointF(
                originalWidth - point.y,
                point.x
            )
            else -> PointF(point.x, point.y)
        }

        // Padding is removed and the result divided by the scale. Example: with pad (70, 56) and
        // scale 0.86, (500, 400) maps to ((500-70)/0.86, (400-56)/0.86) = (500, 400). Results are
        // clamped to the input bounds.
        val scaleRatio = attemptBitmap.scaleRatio.coerceAtLeast(0.1f)
        val originalX = (rotatedPoint.x - attemptBitmap.padLeft) / scaleRatio
        val originalY = (rotatedPoint.y - attemptBitmap.padTop) / scaleRatio
        return PointF(
            originalX.coerceIn(0f, originalWidth.toFloat()),
            originalY.coerceIn(0f, originalHeight.toFloat())
        )
    }

    private fun mapRectToOriginalBitmap(
        rect: Rect,
        attemptBitmap: AttemptBitmap,
        originalWidth: Int,
        originalHeight: Int
    ): Rect {
        // Returns the same Rect instance unchanged when no transform was applied, using the same
        // 0.999 cut-off as requiresCoordinateMapping.
        if (attemptBitmap.rotationDegrees == 0 && attemptBitmap.scaleRatio >= 0.999f) {
            return rect
        }
        val corners = listOf(
            PointF(
                rect.left.toFloat(),
                rect.top.toFloat()
            ),
            PointF(
                rect.right.toFloat(),
                rect.top.toFloat()
            ),
            PointF(
                rect.right.toFloat(),
                rect.bottom.toFloat()
            ),
            PointF(
                rect.left.toFloat(),
                rect.bottom.toFloat()
            )
        )
        // All four corners are mapped because a 90° or 270° rotation swaps which corner ends up
        // top-left. The min and max of the mapped points rebuild the box.
        val mappedCorners = corners.map {
            mapPointToOriginalBitmap(
                it,
                attemptBitmap,
                originalWidth,
                originalHeight
            )
        }
        // Left and top are floored and right and bottom ceiled, so the mapped box never shrinks.
        // Right and bottom are forced at least 1 px past left and top, so the result is never
        // empty.
        val left = mappedCorners.minOf { it.x }.let { floor(it.toDouble()).toInt() }.coerceIn(0, originalWidth - 1)
        val top = mappedCorners.minOf { it.y }.let { floor(it.toDouble()).toInt() }.coerceIn(0, originalHeight - 1)
        val right = mappedCorners.maxOf { it.x }.let { ceil(it.toDouble()).toInt() }.coerceIn(left + 1, originalWidth)
        val bottom = mappedCorners.maxOf { it.y }.let { ceil(it.toDouble()).toInt() }.coerceIn(top + 1, originalHeight)
        return Rect(left, top, right, bottom)
    }

    // 依次尝试多种检测配置，直到检测到人脸或尝试用尽。
    private fun runDetectionAttempts(
        originalBitmap: Bitmap,
        centerRatio: Float,
        openThreshold: Float,
        collectDebugLines: Boolean,
        callback: (MouthDebugResult) -> Unit
    ) {
        // Order matters: the strict detector goes first, then looser sizes and the fast mode, then
        // the padded image, then rotations. Any attempt that returns a face stops the chain, even
        // if that face later fails the usability check.
        val attempts = listOf(
            FaceDetectionAttempt("原始高精度轮廓检测(minFaceSize=${PRIMARY_MIN_FACE_SIZE})", primaryDetector),
            FaceDetectionAttempt("宽松高精度轮廓检测(minFaceSize=${FALLBACK_MIN_FACE_SIZE})", looseAccurateDetector),
            FaceDetectionAttempt("宽松快速轮廓检测(minFaceSize=${FALLBACK_MIN_FACE_SIZE})", looseFastDetector),
            FaceDetectionAttempt("缩小留边高精度检测(scale=${INSET_FACE_SCALE_RATIO})", looseAccurateDetector, rotationDegrees = 0, scaleRatio = INSET_FACE_SCALE_RATIO),
            FaceDetectionAttempt("方向兜底高精度检测(rotate=90)", looseAccurateDetector, rotationDegrees = 90),
            FaceDetectionAttempt("方向兜底高精度检测(rotate=270)", looseAccurateDetector, rotationDegrees = 270),
            FaceDetectionAttempt("方向兜底高精度检测(rotate=180)", looseAccurateDetector, rotationDegrees = 180)
        )

        // Each attempt starts only from the previous task's listener, so attempts run strictly one
        // after another, never in parallel. An index past the list reports NO_FACE, with a
        // placeholder log line if nothing was logged yet.
        fun runAttempt(index: Int, previousDebugLines: MutableList<String>) {
            if (index >= attempts.size) {
                val debugLines = if (previousDebugLines.isEmpty()) {
                    listOf("所有人脸检测尝试均未返回人脸。")
                } else {
                    previousDebugLines
                }
                callback(MouthDebugResult(MouthCheckResult.NO_FACE, null, debugLines))
                return
            }

            val attempt = attempts[index]
            // Each attempt allocates its own bitmap, which is released in both the success and
            // failure listeners.
            val attemptBitmap = createAttemptBitmap(originalBitmap, attempt)
            // Copies the log, so every attempt appends to its own list and the caller's list is
            // never modified.
            val debugLines = previousDebugLines.toMutableList()
            if (collectDebugLines) {
                debugLines.add(
                    "---- 人脸检测尝试 ${index + 1}/${attempts.size}: ${attempt.name} ----"
                )
                debugLines.add("送检图尺寸: ${attemptBitmap.bitmap.width}x${attemptBitmap.bitmap.height}")
            }
            // Rotation 0 is passed because any rotation is already drawn into the pixels. The
            // detector therefore reports coordinates in the attempt bitmap's frame.
            val inputImage = InputImage.fromBitmap(attemptBitmap.bitmap, 0)
            // Face measurements use the attempt bitmap's size, so pixel thresholds apply to the
            // padded or rotated image, not to the input.
            attempt.detector.process(inputImage).addOnSuccessListener { faces ->
                val result = checkMouthStateDebug(
                    faces = faces,
                    bitmapWidth = attemptBitmap.bitmap.width,
                    bitmapHeight = attemptBitmap.bitmap.height,
                    centerRatio = centerRatio,
                    openThreshold = openThreshold
                )
                // Only the rectangle is mapped back to input coordinates. Debug log lines keep
                // attempt-frame values.
                val mappedRect = result.mouthRect?.let {
                    mapRectToOriginalBitmap(it, attemptBitmap, originalBitmap.width, originalBitmap.height)
                }
                if (collectDebugLines) {
                    debugLines.addAll(result.debugLines)
                    if (attempt.requiresCoordinateMapping() && result.mouthRect != null) {
                        debugLines.add("坐标映射: 尝试图嘴部框=${result.mouthRect} -> 原检测图嘴部框=$mappedRect")
                    }
                }
                // Released after the rectangle is mapped and before the next attempt creates its
                // own bitmap, so at most one attempt copy exists at a time.
                releaseAttemptBitmap(attemptBitmap, originalBitmap)
                // On the last attempt, an empty face list is still reported through
                // checkMouthStateDebug, which yields NO_FACE.
                if (faces.isNotEmpty() || index >= attempts.lastIndex) {
                    callback(MouthDebugResult(result.result, mappedRect, debugLines))
                } else {
                    if (collectDebugLines) {
                        debugLines.add("本次没有返回人脸，继续下一种兜底检测。")
                    }
                    runAttempt(index + 1, debugLines)
                }
            }.addOnFailureListener { exception ->
                if (collectDebugLines) {
                    debugLines.add("本次 ML Kit 执行失败: ${exception.message ?: exception.javaClass.simpleName}")
                }
                releaseAttemptBitmap(attemptBitmap, originalBitmap)
                // A detector failure moves on to the next attempt like an empty result. Only a
                // failure on the last attempt reports NO_FACE.
                if (index >= attempts.lastIndex) {
                    callback(MouthDebugResult(MouthCheckResult.NO_FACE, null, debugLines))
                } else {
                    runAttempt(index + 1, debugLines)
                }
            }
        }

        runAttempt(0, mutableListOf())
    }

    /**
     * Locale.US keeps the decimal point a dot on every device locale. Values are rounded to two
     * decimals, so 0.0315 logs as 0.03.
     */
    private fun formatFloat(value: Float): String = String.format(Locale.US, "%.2f", value)
}
