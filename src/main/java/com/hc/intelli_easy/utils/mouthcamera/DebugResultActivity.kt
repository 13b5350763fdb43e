/*
 * Shows a captured photo, given by file path and front-camera flag in the launching intent, and
 * lets a tester run mouth detection on it and save images to the gallery. Detection runs on a
 * background thread. It builds a detection bitmap, asks MouthDetector for a debug result, crops a
 * high-resolution mouth region and posts the crop and log lines back to the UI thread. Detection
 * fills mouthCroppedPath and mouthDetectResultStr, and the save dialog reads them later, so saving
 * the mouth image only works after a detection run has finished.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.hc.intelli_easy.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

class DebugResultActivity : AppCompatActivity() {

    private lateinit var ivOriginal: ImageView
    private lateinit var ivMouthCrop: ImageView
    private lateinit var btnStartMouth: Button
    private lateinit var btnSave: Button
    private lateinit var btnClose: Button
    private lateinit var tvLogs: TextView

    private var imagePath: String? = null
    private var isFrontCamera: Boolean = false
    /**
     * Stays null until a detection run writes the crop's output path, so choosing the mouth image
     * before then only shows a toast.
     */
    private var mouthCroppedPath: String? = null
    /**
     * Becomes the suffix of the saved mouth file name: empty before detection, then SUCCESS,
     * SUCCESS_OPEN_INSUFFICIENT or FAIL_ followed by the result enum name.
     */
    private var mouthDetectResultStr: String = ""

    /**
     * 调试模式专用兜底嘴部矩形。
     *
     * 未检测到嘴部框时，取画面中心区域（宽为画面宽度的 24%，高为框宽的 55%），
     * 并限制在画面范围内。
     */
    private fun createDebugFallbackMouthRect(width: Int, height: Int): Rect {
        // Dimensions are forced to at least 1 so the box size never reaches zero. Worked example
        // for a 1000x800 frame: boxWidth 240, boxHeight 132, centre (500,400), giving left 380,
        // top 334, right 620, bottom 466.
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)

        val boxWidth = (safeWidth * 0.24f).roundToInt().coerceIn(1, safeWidth)
        val boxHeight = (boxWidth * 0.55f).roundToInt().coerceIn(1, safeHeight)

        val centerX = safeWidth / 2
        val centerY = safeHeight / 2

        var left = centerX - boxWidth / 2
        var top = centerY - boxHeight / 2
        var right = left + boxWidth
        var bottom = top + boxHeight

        // Each overflow is fixed by moving the box inward by the excess, so the box keeps its
        // size; the coercions at the return clamp whatever is left.
        if (left < 0) {
            right -= left
            left = 0
        }
        if (right > safeWidth) {
            left -= right - safeWidth
            right = safeWidth
        }
        if (top < 0) {
            bottom -= top
            top = 0
        }
        if (bottom > safeHeight) {
            top -= bottom - safeHeight
            bottom = safeHeight
        }

        return Rect(
            left.coerceAtLeast(0),
            top.coerceAtLeast(0),
            right.coerceAtMost(safeWidth),
            bottom.coerceAtMost(safeHeight)
        )
    }

    private fun log(msg: String) {
        // 步骤只追加输出到日志面板。
        val old = tvLogs.text.toString()
        // Rebuilds the whole text on every call, and touches a view, so background code reaches it
        // only through runOnUiThread.
        tvLogs.text = "$old\n$msg"
    }

    private fun logLines(lines: List<String>) {
        lines.forEach { log(it) }
    }

    /**
     * Inserts a MediaStore image row and writes the bitmap into it as a JPEG at quality 100.
     * RELATIVE_PATH is only set on Android Q and later. All work runs on a new thread, and each
     * outcome, including exceptions, is reported with a toast posted back to the UI thread.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap, fileName: String) {
        Thread {
            try {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    }
                }

                val uri =
                    contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                if (uri != null) {
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }
                    runOnUiThread {
                        Toast.makeText(this, "保存成功: $fileName", Toast.LENGTH_SHORT)
                            .show()
                        log("保存图片到相册: $fileName")
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this, "保存失败: URI 为空", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this, "保存出错: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun saveMouthImage() {
        val path = mouthCroppedPath
        if (path == null) {
            Toast.makeText(this, "没有可保存的嘴部图片", Toast.LENGTH_SHORT).show()
            return
        }
        val mouthBitmap = BitmapFactory.decodeFile(path)
        // The file name joins the local time, to the second, with the last detection result, for
        // example Mouth_<time>_FAIL_<result>.jpg.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "Mouth_${timestamp}_$mouthDetectResultStr.jpg"
        saveBitmapToGallery(mouthBitmap, fileName)
    }

    private fun saveOriginalImage() {
        val path = imagePath
        if (path == null) {
            Toast.makeText(this, "没有可保存的原始照片", Toast.LENGTH_SHORT).show()
            return
        }
        val imgBitmap = BitmapFactory.decodeFile(path)
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val fileName = "Original_${timestamp}.jpg"
        saveBitmapToGallery(imgBitmap, fileName)
    }

    private fun showSaveDialog() {
        val options = arrayOf("保存原始照片", "保存嘴部图片")
        AlertDialog.Builder(this)
            .setTitle("选择要保存的图片")
            .setItems(options) { _, which ->
                when (options[which]) {
                    "保存原始照片" -> saveOriginalImage()
                    "保存嘴部图片" -> saveMouthImage()
                }
            }
            .show()
    }

    private fun startMouthDetection() {
        log("开始嘴部检测...")
        // The start message is logged before the path check, so a null path ends the call after
        // that message and starts no thread.
        val path = imagePath ?: return
        Thread {
            val bitmap = ImageProcessUtils.getDetectionBitmap(path, isFrontCamera)
            if (bitmap == null) {
                runOnUiThread { log("生成检测缩略图失败") }
                return@Thread
            }
            MouthDetector.analyzeImageDebug(bitmap) { debugResult ->
                val result = debugResult.result
                val baseMouthRect = debugResult.mouthRect
                val hasDetectedMouth = baseMouthRect != null
                // When no rect comes back, the centred fallback box is used, so a crop is still
                // produced for inspection.
                val mouthRect = baseMouthRect ?: createDebugFallbackMouthRect(bitmap.width, bitmap.height)

                // 张嘴不足时下方扩展比例用 1.05，其他情况用 0.55。
                val expandRatio = if (result == MouthCheckResult.MOUTH_OPEN_INSUFFICIENT) 1.05f else 0.55f
                // Only a detected rect is expanded downward; the fallback rect is cropped as is.
                val cropBounds = if (hasDetectedMouth) {
                    MouthCropUtils.createExpandedMouthRect(mouthRect, bitmap.width, bitmap.height, expandRatio)
                } else {
                    mouthRect
                }
                // cropBounds is in the detection bitmap's coordinates, so that bitmap's width and
                // height are passed with the original path.
                val outPath = ImageProcessUtils.cropHighResImage(path, cropBounds, bitmap.width, bitmap.height, isFrontCamera)
                mouthCroppedPath = outPath

                // Passing needs both an open-mouth result and a detected rect. For example,
                // MOUTH_OPEN with no rect is recorded as FAIL_MOUTH_OPEN.
                val passDebugPreview = when (result) {
                    MouthCheckResult.MOUTH_OPEN,
                    MouthCheckResult.MOUTH_OPEN_INSUFFICIENT -> hasDetectedMouth
                    else -> false
                }

                if (!passDebugPreview) {
                    mouthDetectResultStr = "FAIL_${result.name}"
                } else {
                    mouthDetectResultStr = if (result == MouthCheckResult.MOUTH_OPEN) "SUCCESS" else "SUCCESS_OPEN_INSUFFICIENT"
                }

                // The view updates are posted to the UI thread, and the crop is decoded again from
                // its output file for display.
                runOnUiThread {
                    ivMouthCrop.setImageBitmap(BitmapFactory.decodeFile(outPath))

                    if (passDebugPreview) {
                        log("嘴部检测结果: ${result.message}, mouthRect=$mouthRect")
                        log("检测详情:")
                        logLines(debugResult.debugLines)
                        log("下方扩展比例: $expandRatio")
                        log("嘴部扩展裁剪区域: $cropBounds")
                        log("嘴部高清裁剪完成: $outPath")
                    } else {
                        log("嘴部检测失败: ${result.message}")
                        log("检测失败详情:")
                        logLines(debugResult.debugLines)
                        if (hasDetectedMouth) {
                            log("调试模式仍使用检测到的嘴部区域: $mouthRect")
                            log("嘴部扩展裁剪区域: $cropBounds")
                        } else {
                            log("调试模式未拿到嘴部框，使用画面中心兜底区域: $cropBounds")
                        }
                        log("嘴部高清裁剪完成: $outPath")
                    }
                }
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_result)

        ivOriginal = findViewById(R.id.ivOriginal)
        ivMouthCrop = findViewById(R.id.ivMouthCrop)
        btnStartMouth = findViewById(R.id.btnStartMouth)
        btnSave = findViewById(R.id.btnSave)
        btnClose = findViewById(R.id.btnClose)
        tvLogs = findViewById(R.id.tvLogs)

        // The launcher must supply the "imagePath" extra; without it the activity shows a toast
        // and finishes before any listener is set.
        imagePath = intent.getStringExtra("imagePath")
        isFrontCamera = intent.getBooleanExtra("isFrontCamera", false)
        val path = imagePath
        if (path != null) {
            val originalBitmap = BitmapFactory.decodeFile(path)
            ivOriginal.setImageBitmap(originalBitmap)
            log("加载原始图片成功: $imagePath")
        } else {
            Toast.makeText(this, "图片路径为空", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Each tap starts another detection thread, and whichever run finishes last sets the crop
        // path and result string used by saving.
        btnStartMouth.setOnClickListener { startMouthDetection() }
        btnSave.setOnClickListener { showSaveDialog() }
        btnClose.setOnClickListener { finish() }
    }

}
