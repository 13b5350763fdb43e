/*
 * Runs a full-screen capture screen that takes a photo with CameraX or imports one from the
 * gallery, then passes the image to mouth detection and cropping. After the guidance dialog,
 * camera permission is checked, and startCamera binds a preview and an ImageCapture for the chosen
 * lens to this activity's lifecycle. A captured or picked image is written to a file in cacheDir
 * and its path is stored in currentPhotoPath. A worker thread then either opens
 * DebugResultActivity when the debug switch is on, or runs analyzeAndCropPhoto, which hands a
 * bitmap and an AnalyzeAndCropCallback to MouthDetector. Confirm reports the stored path through
 * MouthDetectionHelper.notifySuccess, and back reports notifyCancel, while the views switch
 * between camera, preview and loading states by visibility.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bumptech.glide.Glide
import com.hc.intelli_easy.R
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.PermissionUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MouthCameraActivity : AppCompatActivity() {

    @JvmField
    var currentPhotoPath: String? = null

    private lateinit var viewFinder: PreviewView
    private lateinit var imagePreview: ImageView
    private lateinit var layoutCameraActions: View
    private lateinit var layoutPreviewActions: View
    private lateinit var layoutLoading: View

    private lateinit var btnCapture: View
    private lateinit var btnSwitchCamera: View
    private lateinit var btnGallery: View
    private lateinit var btnCancel: TextView
    private lateinit var btnConfirm: TextView
    private lateinit var btnBack: ImageView
    private lateinit var overlayView: ImageView
    private lateinit var switchDebug: Switch

    private var imageCapture: ImageCapture? = null
    private var isDebugMode: Boolean = false
    private lateinit var cameraExecutor: ExecutorService

    /**
     * Lens that startCamera binds. It starts on the front camera and is toggled by the switch
     * button. onImageSaved also uses it to decide whether a photo is treated as front-camera
     * (mirrored).
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Set when the camera permission dialog opens the settings page; onResume checks it again.
     */
    private var awaitingCameraSettings = false

    /**
     * Result of the camera permission request. A grant starts the camera. Otherwise a dialog
     * offers the settings page, setting awaitingCameraSettings so onResume can retry, or finishes
     * the activity on cancel, because the screen has nothing to show without the camera.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[android.Manifest.permission.CAMERA] == true) {
            startCamera()
        } else {
            DialogUtils.showConfirmDialog(this, "相机权限申请", "为了您能顺利使用拍照上传功能，“示例应用”需要您开启相机权限", "去设置", "取消",
                onConfirm = {
                    awaitingCameraSettings = true
                    PermissionUtil.goToAppSettingPage(this, PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE)
                },
                onCancel = {
                    finish()
                })
        }
    }

    /**
     * Only RESULT_OK with a non-null data Uri reaches handleGalleryImage. Every other outcome is
     * just logged, and the camera UI stays as it was.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                handleGalleryImage(uri)
            } else {
                Log.d("MouthCameraActivity", "No media selected")
            }
        } else {
            Log.d("MouthCameraActivity", "Gallery picker cancelled")
        }
    }

    /**
     * Handles the READ_EXTERNAL_STORAGE request made on Android 12 and below. A permanently denied
     * permission gets a dialog pointing to settings. An ordinary denial gets only a toast, so the
     * user can tap the gallery button again and be asked again.
     */
    private val galleryPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            openGallery()
        } else {
            if (PermissionUtil.somePermissionPermanentlyDenied(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                DialogUtils.showConfirmDialog(this, "权限被拒绝", "相册权限已被拒绝，请前往系统设置页面手动开启权限", "去设置", "取消",
                    onConfirm = {
                        PermissionUtil.goToAppSettingPage(this, PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE)
                    })
            } else {
                Toast.makeText(this, "需要相册权限才能选择图片", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs from the guidance dialog's callback. It starts the camera at once when CAMERA is
     * already granted; otherwise it requests the permission and lets requestPermissionLauncher
     * decide.
     */
    private fun checkPermissionAndInitCamera() {
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            requestPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI()
        setContentView(R.layout.activity_mouth_camera)

        viewFinder = findViewById(R.id.viewFinder)

        imagePreview = findViewById(R.id.imagePreview)
        layoutCameraActions = findViewById(R.id.layoutCameraActions)
        layoutPreviewActions = findViewById(R.id.layoutPreviewActions)
        layoutLoading = findViewById(R.id.layoutLoading)

        btnCapture = findViewById(R.id.btnCapture)
        btnSwitchCamera = findViewById(R.id.btnSwitchCamera)
        btnGallery = findViewById(R.id.btnGallery)
        btnCancel = findViewById(R.id.btnCancel)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnBack = findViewById(R.id.btnBack)
        overlayView = findViewById(R.id.overlayView)

        // Debug Switch
        switchDebug = findViewById(R.id.switchDebug)
        // The debug switch starts hidden and unchecked, so isDebugMode stays false until the
        // switch is toggled.
        switchDebug.visibility = View.GONE
        switchDebug.isChecked = false
        switchDebug.setOnCheckedChangeListener { v, isChecked ->
            isDebugMode = isChecked
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Single worker thread, shut down in onDestroy.
        cameraExecutor = Executors.newSingleThreadExecutor()

        btnCapture.setOnClickListener {
            takePhoto()

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        btnSwitchCamera.setOnClickListener {
            // Flips between front and back, then rebinds. startCamera calls unbindAll first, so
            // the previous lens is released before the new one is bound.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            startCamera()

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        btnGallery.setOnClickListener {
            checkGalleryPermissionAndOpen()

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        btnCancel.setOnClickListener {
            showCameraUI()

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        btnConfirm.setOnClickListener {
            // Only a stored path leads to a success report and closing the screen. With null, the
            // click is only tracked.
            currentPhotoPath?.let {
                MouthDetectionHelper.notifySuccess(it)
                finish()
            }

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // Back always reports a cancel before finishing, so the caller of MouthDetectionHelper
        // gets an outcome either way.
        btnBack.setOnClickListener {
            MouthDetectionHelper.notifyCancel()
            finish()

            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        // Camera setup waits until the guidance dialog runs its callback, so no permission prompt
        // appears over the dialog.
        showGuidanceDialog()
    }

    private fun showGuidanceDialog() {
        val dialog = MouthCameraGuidanceDialog(this) {
            checkPermissionAndInitCamera()
        }
        dialog.show()
    }

    private fun checkGalleryPermissionAndOpen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+: open the picker without a storage permission check
            openGallery()
        } else {
            // Android 12 and below: read storage access is checked first and requested through
            // galleryPermissionLauncher when it is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
            ) {
                openGallery()
            } else {
                galleryPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    private fun openGallery() {
        // ACTION_PICK on the external images collection, narrowed to image MIME types. The result
        // arrives in pickMedia.
        val intent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        pickMedia.launch(intent)
    }

    private fun handleGalleryImage(uri: android.net.Uri) {
        try {
            // Create a temp file to copy the stream to
            val tempFile = File(cacheDir, "mouth_camera_gallery_" + System.currentTimeMillis() + ".jpg")
            // Copies the picked content into cacheDir so later steps work on a plain file path,
            // the same as a captured photo. A null stream skips the copy and leaves an empty file.
            contentResolver.openInputStream(uri).use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream?.copyTo(outputStream)
                }
            }

            // Same flow as takePhoto callback
            runOnUiThread { showLoadingUI() }
            // Analysis runs on a new thread, so analyzeAndCropPhoto and the detection call happen
            // off the main thread. Any UI change from there goes through runOnUiThread.
            Thread {
                currentPhotoPath = tempFile.absolutePath

                // 分析 + 裁剪切图
                // 相册图片输入给算法识别时不翻转
                val imgPath = tempFile.absolutePath

                // In debug mode the raw file goes to DebugResultActivity with isFrontCamera false,
                // and this screen returns to camera mode. That return also clears the
                // currentPhotoPath set just above.
                if (isDebugMode) {
                    // If debug mode is enabled for gallery, allow it
                    val intent = Intent(this, DebugResultActivity::class.java)
                    intent.putExtra("imagePath", tempFile.absolutePath)
                    intent.putExtra("isFrontCamera", false) // Gallery image treated as standard
                    startActivity(intent)
                    runOnUiThread { hideLoadingUI(); showCameraUI() }
                } else {
                    analyzeAndCropPhoto(imgPath, false)
                }
            }.start()

        } catch (e: Exception) {
            // Only failures while creating or copying the file reach this block, on the main
            // thread. Exceptions thrown inside the worker thread are not caught here.
            e.printStackTrace()
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideSystemUI() {
        // Lets content draw behind the system bars and hides them. A swipe shows them temporarily.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Clearing currentPhotoPath here means a later confirm click is ignored until a new image is
     * stored.
     */
    fun showCameraUI() {
        currentPhotoPath = null
        viewFinder.visibility = View.VISIBLE
        layoutCameraActions.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
        btnBack.visibility = View.VISIBLE

        imagePreview.visibility = View.GONE
        layoutPreviewActions.visibility = View.GONE
        layoutLoading.visibility = View.GONE
    }

    /**
     * Hides the camera controls and loads the file at path into imagePreview with Glide. In this
     * state onBackPressed returns to the camera instead of leaving.
     */
    fun showPreviewUI(path: String) {
        viewFinder.visibility = View.GONE
        layoutCameraActions.visibility = View.GONE
        overlayView.visibility = View.GONE
        btnBack.visibility = View.GONE

        imagePreview.visibility = View.VISIBLE
        layoutPreviewActions.visibility = View.VISIBLE
        layoutLoading.visibility = View.GONE

        Glide.with(this).load(path).into(imagePreview)
    }

    private fun showLoadingUI() {
        layoutLoading.visibility = View.VISIBLE
    }

    fun hideLoadingUI() {
        layoutLoading.visibility = View.GONE
    }

    private fun createImageCapture(useHighResolution: Boolean): ImageCapture {
        // Quality-first capture at JPEG quality 100. With useHighResolution, a 1440x1920 (width x
        // height) target is requested, and CameraX chooses the closest supported size. startCamera
        // retries without that target if binding fails.
        val capture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setJpegQuality(100)
            .also {
                // 仅在需要高分辨率的业务逻辑中尝试设定目标分辨率
                if (useHighResolution) {
                    it.setTargetResolution(android.util.Size(1440, 1920))
                }
            }
            .build()
        return capture
    }

    /**
     * Waits for the provider future on the main executor, then binds preview and capture for
     * lensFacing to this activity's lifecycle. Each call replaces imageCapture, so takePhoto uses
     * the most recently built one.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder()
                .build()
                .also { it.setSurfaceProvider(viewFinder.surfaceProvider) }

            // 尝试使用高分辨率创建采集器
            imageCapture = createImageCapture(true)

            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()

            // The first attempt uses the high-resolution target. Any exception triggers one more
            // attempt without it. If that also fails, the error is only logged.
            try {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } catch (e: Exception) {
                Log.e("MouthCameraActivity", "High resolution binding failed, retrying fallback", e)
                try {
                    // 降级：不使用高分辨率设定重试
                    imageCapture = createImageCapture(false)

                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
                } catch (fallbackException: Exception) {
                    Log.e("MouthCameraActivity", "Use case binding failed", fallbackException)
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        // Returns silently while no capture use case exists yet, for example before permission is
        // granted or before the provider future has completed.
        val imageCapture = imageCapture ?: return

        val photoFile = File(cacheDir, "mouth_camera_${System.currentTimeMillis()}.jpg")
        currentPhotoPath = photoFile.absolutePath

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // Callbacks run on the main executor, so onError can show a toast directly. onImageSaved
        // moves the heavier work to its own thread.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e("MouthCameraActivity", "Photo capture failed: ${exc.message}", exc)
                    Toast.makeText(this@MouthCameraActivity, "拍照失败", Toast.LENGTH_SHORT).show()
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // 当前是否为前置摄像头拍摄
                    val needsMirror = lensFacing == CameraSelector.LENS_FACING_FRONT

                    runOnUiThread { showLoadingUI() }
                    Thread {
                        currentPhotoPath = photoFile.absolutePath
                        // Same split as handleGalleryImage, except isFrontCamera comes from the
                        // lens: front-camera captures are passed as true.
                        if (isDebugMode) {
                            val intent = Intent(this@MouthCameraActivity, DebugResultActivity::class.java)
                            intent.putExtra("imagePath", photoFile.absolutePath)
                            intent.putExtra("isFrontCamera", needsMirror)
                            startActivity(intent)
                            runOnUiThread { hideLoadingUI(); showCameraUI() }
                        } else {
                            val imgPath = photoFile.absolutePath
                            analyzeAndCropPhoto(imgPath, needsMirror)
                        }
                    }.start()
                }
            })
    }

    /**
     * Runs on a worker thread. getDetectionBitmap builds the bitmap from the file using the
     * isFrontCamera flag. A null result shows a toast and returns to camera mode. Otherwise
     * detection results go to an AnalyzeAndCropCallback holding the bitmap, the original path, the
     * flag and this activity.
     */
    private fun analyzeAndCropPhoto(rawPath: String, isFrontCamera: Boolean) {
        // 1. 统一获取送检图片
        val detectionBitmap = ImageProcessUtils.getDetectionBitmap(rawPath, isFrontCamera)
        if (detectionBitmap == null) {
            runOnUiThread {
                hideLoadingUI()
                Toast.makeText(this, "图片解析失败", Toast.LENGTH_SHORT).show()
                showCameraUI()
            }
            return
        }
        // 2. 执行嘴巴检测
        MouthDetector.analyzeImage(
            bitmap = detectionBitmap,
            callback = AnalyzeAndCropCallback(detectionBitmap, rawPath, isFrontCamera, this)
        )

    }

    override fun onBackPressed() {
        // While the preview actions are visible, back only returns to camera mode, which clears
        // currentPhotoPath. Otherwise it reports a cancel and leaves.
        if (layoutPreviewActions.visibility == View.VISIBLE) {
            showCameraUI()
        } else {
            MouthDetectionHelper.notifyCancel()
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Picks up a grant made on the settings page, only when the dialog set
        // awaitingCameraSettings and CAMERA is now granted. The flag is then cleared so later
        // resumes do not rebind.
        if (awaitingCameraSettings && allPermissionsGranted()) {
            awaitingCameraSettings = false
            startCamera()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    /**
     * Checks only CAMERA. Storage access is handled separately by checkGalleryPermissionAndOpen.
     */
    private fun allPermissionsGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }
}
