package com.hc.intelli_easy.utils

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import coil.load
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.base.DialogBuilder
import com.hc.intelli_easy.databinding.DialogConfirmBinding
import com.hc.intelli_easy.databinding.DialogDeleteConfirmBinding
import com.hc.intelli_easy.databinding.DialogEditTitleBinding
import com.hc.intelli_easy.databinding.DialogHomeAdBinding
import com.hc.intelli_easy.databinding.DialogJiFenBuzuBinding
import com.hc.intelli_easy.databinding.DialogMidAutumnPopupLayoutBinding
import com.hc.intelli_easy.databinding.DialogPosterShareBinding
import com.hc.intelli_easy.databinding.DialogShareVideoFriendBinding
import com.hc.intelli_easy.databinding.DialogUserAgreementBinding
import com.hc.intelli_easy.databinding.DialogYouthModeAlertBinding
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.HomeAdRouteParams
import com.hc.intelli_easy.utils.sensors.TrackManager
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.SharePosterInfo
import com.hc.intelli_easy.webview.bean.ShareVideoParams
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 对话框工具类：统一封装项目内弹窗、分享弹窗、确认框与动画入口。
 */
object DialogUtils {

    private fun base64ToBitmap(base64Data: String): Bitmap? {
        return try {
            // Accepts both a bare Base64 string and a data URI such as
            // "data:image/png;base64,...", keeping the segment after the first comma.
            val cleanData = if (base64Data.contains(",")) {
                val parts = base64Data.split(",")
                if (parts.size > 1) parts[1] else base64Data
            } else {
                base64Data
            }
            val imageData: ByteArray = Base64.decode(cleanData, Base64.DEFAULT)

            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this call only fills outWidth/outHeight and allocates
            // no pixels; the null bitmap it returns is ignored.
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

            // Data the decoder cannot read leaves the bounds at -1, so bad input returns null here
            // before the full decode.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null
            }

            // Target size for sampling, not a hard cap on the decoded size.
            val reqWidth = 2000
            val reqHeight = 2000
            val inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            BitmapFactory.Options().apply {
                this.inSampleSize = inSampleSize
            }.let { opts ->
                BitmapFactory.decodeByteArray(imageData, 0, imageData.size, opts)
            }
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a power-of-two sample size; 1 means full resolution.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1

        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight: Int = options.outHeight / 2
            val halfWidth: Int = options.outWidth / 2

            // Doubles until another halving would take either side below the requested size, so
            // downsampling never shrinks a side under reqWidth/reqHeight. Example: a 5000x4000
            // image gives halves of 2500x2000; 1 passes, at 2 the height half is 1000, so the
            // result is 2 and the image decodes at 2500x2000. A 3000x3000 image has halves of 1500
            // and keeps 1.
            while ((halfHeight / inSampleSize) >= reqHeight &&
                (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun createSpannableString(text: String, context: Context): SpannableString {
        val spannableString = SpannableString(text)
        // Non-greedy, so "《A》和《B》" yields two spans instead of one running from the first 《 to the
        // last 》. The dot does not match a newline, so a title broken across lines is not marked.
        val regex = Regex("《(.*?)》")
        val matches = regex.findAll(text)

        for (match in matches) {
            val startIndex = match.range.first
            // range.last is inclusive while setSpan and substring take an exclusive end, hence the
            // +1. The span covers the 《》 brackets too.
            val endIndex = match.range.last + 1

            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Uses this match's indices, so each span logs its own title.
                    val clickedTitle = text.substring(startIndex, endIndex)
                    Log.i("DialogUtils", "createSpannableString: clicked $clickedTitle")
                }

                // Overrides ClickableSpan's default link color and underline, drawing the titles
                // in plain white.
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ContextCompat.getColor(context, R.color.white)
                    ds.isUnderlineText = false
                }
            }

            spannableString.setSpan(
                clickableSpan,
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return spannableString
    }

    /**
     * Always returns true, because every businessType value opens some page. Null params fall to
     * the external-link branch, which opens the url with no task name and the single bar.
     */
    private fun handleWebPageJump(context: Context, parts: HomeAdRouteParams?, url: String): Boolean {
        val BT_INTERNAL_AGENT = 1
        val BT_EXTERNAL_AGENT = 3
        val BT_EXTERNAL_LINK = 2

        val bt = parts?.businessType ?: BT_EXTERNAL_LINK
        val agentName = parts?.agentName ?: ""
        val BAR_TYPE_MULTIPLE = "2" // 多功能栏
        val BAR_TYPE_SINGLE = "3" // 单功能栏

        return when (bt) {
            BT_INTERNAL_AGENT -> {
                Log.i("DialogUtils", "handleWebPageJump: BT_INTERNAL_AGENT, open url with agentName=$agentName")
                openSecondWeb(context, url, agentName, BAR_TYPE_MULTIPLE)
                true
            }

            BT_EXTERNAL_AGENT -> {
                // External agents first exchange clientId for a redirect URL; without a clientId
                // the plain url is opened instead.
                val clientId = parts?.clientId ?: ""
                if (clientId.isEmpty()) {
                    Log.w("DialogUtils", "handleWebPageJump: BT_EXTERNAL_AGENT but clientId empty, fallback open")
                    openSecondWeb(context, url, agentName, BAR_TYPE_MULTIPLE)
                    true
                } else {
                    requestAuthCodeAndOpen(context, clientId, url, agentName)
                    true
                }
            }

            else -> {
                Log.i("DialogUtils", "handleWebPageJump: BT_EXTERNAL_LINK or default, open with barType=3")
                openSecondWeb(context, url, "", BAR_TYPE_SINGLE)
                true
            }
        }
    }

    private fun openSecondWeb(
        context: Context,
        url: String,
        taskName: String,
        barType: String
    ) {
        try {
            val model = OpenNewWeb(
                currentUrl = url,
                taskName = taskName,
                barType = barType
            )
            SecondWebActivity.navigateToSecondActivity(context, model)
        } catch (e: Exception) {
            Log.e("DialogUtils", "openSecondWeb error: ${e.message}")
            HcToast.showCenter(context as? Activity, "页面打开失败")
        }
    }

    /**
     * Opens the SSO redirect URL for clientId. It falls back to the original url when there is no
     * token, the request fails or the response URL is empty.
     */
    private fun requestAuthCodeAndOpen(
        context: Context,
        clientId: String,
        url: String,
        taskName: String
    ) {
        val BAR_TYPE_MULTIPLE = "2"
        val repository = AppNetworkRepository()
        val token = SpUtil.token
        if (token.isNullOrEmpty()) {
            Log.w("DialogUtils", "requestAuthCodeAndOpen: token empty, fallback open")
            openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
            return
        }

        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            // 页面状态在请求返回后打开前再次校验
        }

        // The request runs in GlobalScope, outside the caller's lifecycle, so each main-thread
        // branch rechecks that an Activity context is not finishing or destroyed before opening.
        GlobalScope.launch(SupervisorJob()) {
            try {
                val resp = repository.getHomeSsoRedirectUrl(clientId)
                if (resp.isFailure) {
                    Log.w("DialogUtils", "requestAuthCodeAndOpen API failed: ${resp.exceptionOrNull()?.message}")
                    withContext(Dispatchers.Main) {
                        if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext
                        openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
                    }
                    return@launch
                }
                // A successful result may still carry a null or empty url; that case is handled
                // like a failure.
                val redirectUrl = resp.getOrNull()?.url
                if (redirectUrl.isNullOrEmpty()) {
                    Log.w("DialogUtils", "requestAuthCodeAndOpen response url empty, fallback open")
                    withContext(Dispatchers.Main) {
                        if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext
                        openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
                    }
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext
                    openSecondWeb(context, redirectUrl, taskName, BAR_TYPE_MULTIPLE)
                }
            } catch (e: Exception) {
                Log.e("DialogUtils", "requestAuthCodeAndOpen error: ${e.message}")
                // worst-case fallback: open original url
                openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
            }
        }
    }

    /**
     * Returns true only when a jump was dispatched; a missing action or an empty route means no
     * jump.
     */
    private fun resolveHomeAdAction(context: Context, action: HomeAdGeneralItem): Boolean {
        val act = action.action ?: run {
            Log.i("DialogUtils", "resolveHomeAdAction: action is null, no jump")
            return false
        }
        val route = act.route ?: ""
        if (route.isEmpty()) {
            Log.i("DialogUtils", "resolveHomeAdAction: route empty, no jump")
            return false
        }

        // isNative is a string flag. Only "1" counts as native, so null or any other value routes
        // through Flutter.
        val isNative = act.isNative == "1"
        val params = act.routeParams

        if (!isNative) {
            Log.i("DialogUtils", "resolveHomeAdAction: FlutterBoost route=$route")
            JumpFlutterUtils.jumpFlutterPage(route)
            return true
        }

        // "/webpage" is the only native route handled; every other native route returns false.
        return when (route) {
            "/webpage" -> {
                val url = params?.url ?: ""
                if (url.isEmpty()) {
                    Log.w("DialogUtils", "resolveHomeAdAction: route=/webpage but url empty")
                    false
                } else {
                    handleWebPageJump(
                        context = context,
                        parts = params,
                        url = url
                    )
                }
            }
            else -> {
                Log.w("DialogUtils", "resolveHomeAdAction: native route=$route not supported yet")
                false
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 into the public Pictures folder; returns false on
     * any failure instead of throwing.
     */
    private fun saveBitmapToGallery(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        try {
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    // IS_PENDING hides the row from other apps until the bytes are written; it is
                    // cleared below once compress returns.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val resolver = context.contentResolver
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                imageUri?.let { uri: Uri ->
                    val outputStream = resolver.openOutputStream(uri)

                    outputStream?.use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    } ?: run {
                        resolver.delete(uri, null, null)
                        return false
                    }
                    
                    // Cleared first so the update writes only IS_PENDING and does not resend the
                    // name, type and path.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                    return true
                } ?: return false
            } else {
                
                // Before Q, writing the public directory directly needs WRITE_EXTERNAL_STORAGE;
                // without it the save returns false.
                val hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    Log.w("DialogUtils", "saveBitmapToGallery: WRITE_EXTERNAL_STORAGE not granted on pre-Q")
                    return false
                }

                val picturesDir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_PICTURES
                )
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs()
                }

                val imageFile = File(picturesDir, fileName)
                FileOutputStream(imageFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                }

                // A file written directly is not indexed by MediaStore, so the scanner broadcast
                // makes it appear in the gallery.
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).apply {
                    data = Uri.fromFile(imageFile)
                }
                context.sendBroadcast(scanIntent)

                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun savePosterImageToAlbum(context: Context, posterInfo: SharePosterInfo?) {
        // Null when context is not an Activity; it is still passed to each toast.
        val activity = context as? Activity

        if (posterInfo == null || posterInfo.image.isEmpty()) {
            HcToast.showCenter(activity, "图片数据为空")
            return
        }
        // Base64 decoding and JPEG encoding run on the Default dispatcher; every toast is posted
        // back to the main looper.
        GlobalScope.launch(Dispatchers.Default) {
            try {
                val bitmap = base64ToBitmap(posterInfo.image)

                if (bitmap != null) {
                    // The millisecond timestamp gives each save its own file name.
                    val success = saveBitmapToGallery(context, bitmap, "SCT_${System.currentTimeMillis()}.jpg")

                    Handler(Looper.getMainLooper()).post {
                        if (success) {
                            HcToast.showCenter(activity, "图片已保存到相册")
                        } else {
                            HcToast.showCenter(activity, "保存图片失败")
                        }
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        HcToast.showCenter(activity, "图片解码失败")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    HcToast.showCenter(activity, "保存图片异常: ${e.message}")
                }
            }
        }
    }

    @SuppressLint("UseKtx")
    fun showConfirmDeleteDialog(
        context: Context,
        isDarkModel: Boolean = false,
        cancelListener: (() -> Unit)? = null,
        confirmListener: (() -> Unit)? = null
    ) {
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setAnimation(R.style.DialogAnimation)
            .setMargin(47)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogDeleteConfirmBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                if (isDarkModel) {
                    binding.root.setBackgroundColor(
                        androidx.core.content.ContextCompat.getColor(context, R.color.color_1773B6_50)
                    )
                    binding.vCancel.setBackgroundResource(R.drawable.bg_shape_track_card_transparent_btn)
                    binding.vCancel.setTextColor(
                        androidx.core.content.ContextCompat.getColor(context, R.color.white)
                    )

                    binding.vSure.setBackgroundResource(R.drawable.bg_shape_99bdff)
                    binding.vSure.setTextColor(
                        androidx.core.content.ContextCompat.getColor(context, R.color.white)
                    )

                }

                binding.vCancel.setOnClickListener {
                    dialog.dismiss()
                    cancelListener?.invoke()
                }
                binding.vSure.setOnClickListener {
                    dialog.dismiss()
                    confirmListener?.invoke()
                }
            }
            .create()
            .show()
    }

    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        confirmText: String = context.getString(R.string.confirm),
        cancelText: String = context.getString(R.string.cancel),
        isDarkModel: Boolean = true,
        cancelListener: (() -> Unit)? = null,
        confirmListener: (() -> Unit)? = null
    ) {
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setMargin(47)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(isDarkModel)
            .setInflateViewBinding { inflater ->
                DialogConfirmBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                binding.apply {
                    tvTitle.text = title
                    tvMessage.text = message
                    tvCancel.text = cancelText
                    tvConfirm.text = confirmText
                    tvConfirm.setOnClickListener {
                        dialog.dismiss()
                        confirmListener?.invoke()
                    }
                    tvCancel.setOnClickListener {
                        dialog.dismiss()
                        cancelListener?.invoke()
                    }
                }
            }
            .create()
            .show()
    }

    fun <VB : ViewBinding> showCustomDialog(
        context: Context,
        inflateViewBinding: (LayoutInflater) -> VB,
        initView: (VB, BaseDialog<VB>) -> Unit,
        margin: Int = 40,
        cancelable: Boolean = true
    ) {
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(cancelable)
            .setInflateViewBinding(inflateViewBinding)
            .setInitView(initView)
            .create()
            .show()
    }

    fun showEditTitleDialog(
        context: Context,
        existingTitle: String = "",
        confirmListener: ((String) -> Unit)? = null,
        cancelListener: (() -> Unit)? = null
    ) {
        DialogBuilder.with(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogEditTitleBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                binding.apply {
                    // 预设现有标题
                    if (existingTitle.isNotEmpty()) {
                        etTitle.setText(existingTitle)
                        etTitle.setSelection(existingTitle.length)
                    }

                    // 限制输入字数为20字
                    etTitle.filters = arrayOf(InputFilter.LengthFilter(20))

                    // 取消按钮点击事件
                    tvCancel.setOnClickListener {
                        dialog.dismiss()
                        cancelListener?.invoke()
                    }

                    // 确认按钮点击事件
                    tvSure.setOnClickListener {
                        // Trimmed; the caller receives an empty string when nothing but spaces was
                        // typed.
                        val inputTitle = etTitle.text.toString().trim()

                        // 处理确定按钮
                        dialog.dismiss()
                        confirmListener?.invoke(inputTitle)
                    }
                }
            }
            .create()
            .show()
    }

    /**
     * This popup ignores back and outside touch, so it closes only through the close button or a
     * tap on the ad. dismissListener gets true only for the close button. With an empty image URL
     * nothing is shown and dismissListener(false) is called at once.
     */
    fun showHomeAdtDialog(
        context: Context,
        gnItem: HomeAdGeneralItem,
        dismissListener: ((isUserClose: Boolean) -> Unit)? = null
    ) {
        val homeAdImage = gnItem.imageUrlForApp
        val title = gnItem.popupTitle.ifEmpty { "赠送积分弹窗" }
        val travelPopupType = gnItem.popupType
        val popupId = gnItem.popupId
        var isUserClose = false

        val dialog = DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setMargin(47)
            .setAnimation(R.style.DialogAnimation)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setInflateViewBinding { inflater ->
                DialogHomeAdBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                binding.ivAd.load(homeAdImage)

                // The ad tap dismisses first, so dismissListener fires with isUserClose still
                // false. The route result is not used.
                binding.root.setOnClickListener {
                    dialog.dismiss()
                    TrackManager.trackRecommendCardClicked(title, gnItem.popupId, travelPopupType)
                    resolveHomeAdAction(context, gnItem)
                }
                binding.vClose.setOnClickListener {
                    isUserClose = true
                    dialog.dismiss()
                }
            }
            .create()

        // Attached after create so it fires on every dismiss path, whichever button caused it.
        dialog.setOnDismissListener {
            dismissListener?.invoke(isUserClose)
        }

        // 首页推荐卡片曝光点
        if (homeAdImage.isNotEmpty()) {
            // The impression is tracked only when the dialog is actually shown.
            CoroutineScope(Dispatchers.Default).launch {
                TrackManager.trackRecommendCardImpressed(title, popupId, travelPopupType)
            }
            dialog.show()
        } else {
            dismissListener?.invoke(false)
        }
    }

    /**
     * type picks the hand image and decides whether tapping the hand confirms. With type false,
     * taps on the hand do nothing.
     */
    fun showJifenBuzuDialog(
        context: Context,
        type: Boolean = false,
        cancelClick: (() -> Unit)? = null,
        sureClick: (() -> Unit)? = null
    ) {
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setMargin(40)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(false)
            .setInflateViewBinding { inflater ->
                DialogJiFenBuzuBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                val iv_hand = binding.root.findViewById<ImageView>(R.id.iv_hand)
                val view_float = binding.root.findViewById<View>(R.id.view_float)

                if (type) {
                    iv_hand.load(R.drawable.icon_orderr)
                } else {
                    iv_hand.load(R.drawable.iv_zoudongweiqian)
                }

                val animatorGroup = AnimatorSet()


                // Uses the system density rather than the context's; at density 3, 76 dp is 228
                // px.
                val distance = (76 * Resources.getSystem().displayMetrics.density).toFloat() // 76dp转像素
                val duration = 500L // 动画时间（ms）
                val listAnimator = mutableListOf<Animator>()

                // Fades view_float's background from 255 to 0 while the hand drops distance px.
                // Both animations run together for 500 ms under the decelerate interpolator.
                val fadeOutAlpha = ValueAnimator.ofInt(255, 0).apply {
                    this.duration = duration
                    addUpdateListener { animation ->
                        val alpha = animation.animatedValue as Int
                        view_float.background.alpha = alpha
                    }
                }
                listAnimator.add(fadeOutAlpha)


                val animatorTranslateY = ObjectAnimator.ofFloat(iv_hand, "translationY", 0f, distance)
                animatorTranslateY.duration = duration
                listAnimator.add(animatorTranslateY)

                animatorGroup.apply {
                    playTogether(listAnimator)
                    interpolator = DecelerateInterpolator() // 减速插值器（开始快，结束慢）
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            view_float.visibility = View.VISIBLE
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Restarts the loop. 500 ms after the set ends, the hand slides out
                            // for 700 ms. 1000 ms after that slide starts, the bare start() in the
                            // inner post runs. That start() resolves to animatorGroup, not
                            // translateOut, so one cycle takes 500 + 500 + 1000 = 2000 ms, and
                            // every end schedules the next cycle.
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The 65 is added in raw pixels, not dp; at density 3 the hand
                                // moves from 5 to 293 px.
                                val translateOut = ObjectAnimator.ofFloat(iv_hand, "translationY", 5f, distance + 65f).apply {
                                    this.duration = 700L // 动画时长 0.7 秒
                                    start()
                                }
                                Handler(Looper.getMainLooper()).postDelayed({
                                    start()
                                }, 1000)

                            }, 500)
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                }

                animatorGroup.start()

                iv_hand.setOnClickListener {
                    if (type) {
                        sureClick?.invoke()
                        dialog.dismiss()
                    }
                }
            }
            .create()
            .show()
    }

    fun showMidAutumnPopupDialog(
        context: Context,
        imageUrl: String,
        cancelFunction: (() -> Unit)? = null,
        dismissFunction: (() -> Unit)? = null
    ) {
        val dialog = DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setMargin(0)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogMidAutumnPopupLayoutBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                val ivPoster = binding.root.findViewById<ImageView>(R.id.iv_poster)
                ivPoster.load(imageUrl)

                // 关闭按钮
                binding.root.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    // The close button also calls cancelFunction, while dismissFunction runs on
                    // every dismiss, including outside touches.
                    dialog.dismiss()
                    cancelFunction?.invoke()
                }
            }
            .create()

        dialog.setOnDismissListener {
            dismissFunction?.invoke()
        }

        dialog.show()
        // The impression is tracked right after show, on the calling thread.
        TrackManager.trackAutumnImpression()
    }

    /**
     * Every dismiss reports "-1", and each option button dismisses. The caller therefore gets "-1"
     * even after choosing an action, alongside any code later delivered through
     * ShareCallbackDispatcher.
     */
    fun showPosterShareDialog(context: Context, posterInfo: SharePosterInfo? = null, shareCallback: (String) -> Unit) {
        val dialog = DialogBuilder.with(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogPosterShareBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                binding.apply {
                    ivPoster.load(posterInfo?.image)

                    tvCancel.setOnClickListener {
                        dialog.dismiss()
                    }

                    llDownload.setOnClickListener {
                        Log.d("DialogUtils", "点击分享保存图片")
                        savePosterImageToAlbum(context, posterInfo)
                        dialog.dismiss()
                    }
                    llContactFriend.setOnClickListener {
                        Log.d("DialogUtils", "点击分享朋友圈")
                        // 分享朋友圈
                        shareToMoments(context, posterInfo)
                        dialog.dismiss()
                    }

                    llShareFriend.setOnClickListener {
                        Log.d("DialogUtils", "点击分享好友")
                        // 分享好友
                        shareToFriend(context, posterInfo)
                        dialog.dismiss()
                    }
                }
            }
            .create()
        dialog.setOnDismissListener {
            shareCallback("-1")
        }
        dialog.show()

        // Registered after show; both listeners forward only the result code and drop message.
        val dispatcher = ShareCallbackDispatcher
        dispatcher.registerContactListener(object : ShareContactCallback {
            override fun onResult(code: String, message: String) {
                shareCallback(code)
            }
        })

        dispatcher.registerPublishListener(object : SharePublishCallback {
            override fun onResult(code: String, message: String) {
                shareCallback(code)
            }
        })
    }

    fun showShareDialog(context: Context, shareVideoParams: ShareVideoParams, shareCallback: (String) -> Unit, ) {
        val platforms = shareVideoParams.platforms ?: listOf()
        val dialog = DialogBuilder.with(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogShareVideoFriendBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                val hasPyq = platforms.contains(SharePlatform.FRIEND_CIRCLE)
                val hasDownload = platforms.contains(SharePlatform.DOWNLOAD)
                binding.apply {
                    Log.i("BestffUtils", "shareFriendCode：$hasPyq，DOWNLOAD：$hasDownload")
                    // With neither platform present, no branch matches and llSaveImg keeps its
                    // layout visibility.
                    when {
                        hasPyq && hasDownload -> {
                            llSaveImg.visibility = View.VISIBLE
                        }
                        hasPyq && !hasDownload -> {
                            llSaveImg.visibility = View.GONE
                        }
                        !hasPyq && hasDownload -> {
                            llSaveImg.visibility = View.VISIBLE
                        }
                    }

                    tvCancel.setOnClickListener {
                        dialog.dismiss()
                    }

                    llSaveImg.setOnClickListener {
                        Log.d("DialogUtils", "点击分享保存图片")
                        // Base64.DEFAULT wraps its output into lines, so the newlines are stripped
                        // to pass a single-line string.
                        savePosterImageToAlbum(context, SharePosterInfo(
                            image = Base64.encodeToString(shareVideoParams.img!!.readBytes(), Base64.DEFAULT).replace("\n", "")
                        ))
                        dialog.dismiss()
                    }

                    llShareGroup.setOnClickListener {
                        Log.d("DialogUtils", "点击分享朋友圈")
                        // 分享朋友圈
                        shareToMoments(context, SharePosterInfo(
                            type = "IMG",
                            image = Base64.encodeToString(shareVideoParams.img!!.readBytes(), Base64.DEFAULT).replace("\n", ""),
                        ))
                        dialog.dismiss()
                    }

                    llShareFriend.setOnClickListener {
                        Log.d("DialogUtils", "点击分享好友")
                        // 分享好友
                        shareToFriend(context, SharePosterInfo(
                            type = "IMG",
                            image = Base64.encodeToString(shareVideoParams.img!!.readBytes(), Base64.DEFAULT).replace("\n", ""),
                        ))
                        dialog.dismiss()
                    }
                }
            }
            .create()
        dialog.setOnDismissListener {
            shareCallback("-1")
        }
        dialog.show()

        val dispatcher = ShareCallbackDispatcher
        dispatcher.registerContactListener(object : ShareContactCallback {
            override fun onResult(code: String, message: String) {
                shareCallback(code)
            }
        })

        dispatcher.registerPublishListener(object : SharePublishCallback {
            override fun onResult(code: String, message: String) {
                shareCallback(code)
            }
        })
    }

    fun showUserAgreementDialog(
        context: Context,
        agreementText: String,
        marginValue: Int = 35,
        cancelClickListener: (() -> Unit)? = null,
        agreeClickListener: (() -> Unit)? = null
    ) {
        // Back and outside touch are both disabled, so the user must pick one of the two buttons.
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setMargin(marginValue)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .setInflateViewBinding { inflater ->
                DialogUserAgreementBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                binding.apply {
                    // 设置标题图标
                    vIcon.load(R.drawable.icon_user_agreement)

                    // 设置标题文字
                    tvTitle.text = "用户协议"

                    // 设置可点击富文本
                    tvContent.text = createSpannableString(agreementText, context)
                    // ClickableSpan receives taps only when the TextView has LinkMovementMethod;
                    // without it the spans render but do nothing.
                    tvContent.movementMethod = LinkMovementMethod.getInstance()

                    // 设置按钮文字
                    vCancel.text = "不同意"
                    vSure.text = "同意"

                    vCancel.setTextColor(ContextCompat.getColor(context, R.color.white))
                    vSure.setTextColor(ContextCompat.getColor(context, R.color.white))

                    // 取消按钮
                    vCancel.setOnClickListener {
                        dialog.dismiss()
                        cancelClickListener?.invoke()
                    }

                    // 同意按钮
                    vSure.setOnClickListener {
                        dialog.dismiss()
                        agreeClickListener?.invoke()
                    }
                }
            }
            .create()
            .show()
    }

    /**
     * Shares the single-alert guard with showYouthModeUseTimeLimitAlert, so only one of the two
     * can be up at a time.
     */
    fun showYouthModeNightAlert(
        context: Context,
        confirmListener: (() -> Unit)? = null
    ) {
        showYouthModeAlert(
            context = context,
            titleResId = R.string.youth_mode_night_title,
            messageResId = R.string.youth_mode_night_message,
            confirmListener = confirmListener
        )
    }

    fun showYouthModeUseTimeLimitAlert(
        context: Context,
        confirmListener: (() -> Unit)? = null
    ) {
        showYouthModeAlert(
            context = context,
            titleResId = R.string.youth_mode_time_title,
            messageResId = R.string.youth_mode_time_message,
            confirmListener = confirmListener
        )
    }

    /**
     * Keeps at most one youth-mode alert on screen. The flag is reset only by the dismiss listener
     * set in initView.
     */
    @Volatile
    private var youthModeAlertShowing = false
    private fun showYouthModeAlert(
        context: Context,
        titleResId: Int,
        messageResId: Int,
        confirmListener: (() -> Unit)?
    ) {
        // A second night or time-limit request while an alert is showing is dropped, together with
        // its confirmListener.
        if (youthModeAlertShowing) return
        youthModeAlertShowing = true
        DialogBuilder.with(context)
            .setGravity(Gravity.CENTER)
            .setWidth(280)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding { inflater ->
                DialogYouthModeAlertBinding.inflate(inflater)
            }
            .setInitView { binding, dialog ->
                dialog.setOnDismissListener {
                    youthModeAlertShowing = false
                }
                binding.tvTitle.setText(titleResId)
                binding.tvMessage.setText(messageResId)
                binding.btnConfirm.setOnClickListener {
                    dialog.dismiss()
                    confirmListener?.invoke()
                }
            }
            .create()
            .show()
    }

    // 输入弹窗-标题
    fun showInputDialog(
        context: Context,
        title: String,
        inputHint: String,
        inputDefaultValue: String = "",
        margin: Int = 40,
        isDarkModel: Boolean = true,
        confirmClick: ((content: String) -> Unit)? = null,
        cancelClick: (() -> Unit)? = null
    ) {

    }
}
