/*
 * Builds and shows the app's dialogs and also routes home-ad taps, decodes base64 images and saves
 * bitmaps to the gallery. Every show method follows the same DialogBuilder chain: binding type,
 * gravity, margin or width, animation and cancel rules, then an inflater object and an init object
 * that wires the views, then create and show. Ad taps flow from resolveHomeAdAction to
 * handleWebPageJump and end in openSecondWeb, sometimes after an SSO redirect request in
 * requestAuthCodeAndOpen. Where a caller needs a dismiss callback, the listener is attached
 * between create and show. The share dialogs also register listeners on ShareCallbackDispatcher
 * after showing, and youthModeAlertShowing is shared state that stops youth-mode alerts from
 * stacking.
 */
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
import androidx.core.view.isVisible
import androidx.viewbinding.ViewBinding
import coil.load
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseDialog
import com.hc.intelli_easy.base.DialogBuilder
import com.hc.intelli_easy.databinding.DialogAdBinding
import com.hc.intelli_easy.databinding.DialogAutumnBinding
import com.hc.intelli_easy.databinding.DialogConfirmDeleteBinding
import com.hc.intelli_easy.databinding.DialogEditTitleBinding
import com.hc.intelli_easy.databinding.DialogExampleBinding
import com.hc.intelli_easy.databinding.DialogJifenBuzuBinding
import com.hc.intelli_easy.databinding.DialogUserAgreementBinding
import com.hc.intelli_easy.databinding.DialogYouthModeBinding
import com.hc.intelli_easy.databinding.ShareImgLayoutBinding
import com.hc.intelli_easy.databinding.ShareLayoutBinding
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
import kotlin.jvm.internal.Ref

/**
 * 对话框工具类：统一封装项目内弹窗、分享弹窗、确认框与动画入口。
 */
object DialogUtils {

    /**
     * Decodes in two passes, first reading only the dimensions and then decoding with a
     * power-of-two sample size, so very large images are shrunk while decoding. It returns null
     * for input that is not an image, for invalid base64 (Base64.decode throws
     * IllegalArgumentException, caught below) and on OutOfMemoryError.
     */
    internal fun base64ToBitmap(base64Data: String): Bitmap? {
        return try {
            // A data-URI prefix is dropped by keeping the segment after the first comma, e.g.
            // "data:image/png;base64,<payload>" becomes "<payload>". Text without a comma is
            // decoded as it is.
            val cleanData = if (base64Data.contains(",")) {
                val parts = base64Data.split(",")
                if (parts.size > 1) parts[1] else base64Data
            } else {
                base64Data
            }
            val imageData: ByteArray = Base64.decode(cleanData, Base64.DEFAULT)

            val options = BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, decodeByteArray allocates no pixels and returns
                // null. It only fills outWidth and outHeight, so its return value is ignored.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

            // Bytes that BitmapFactory cannot recognise leave the dimensions non-positive, so
            // decoding stops here before any allocation.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null
            }

            // 2000 on each side is the smallest size the sampled image may shrink to. Images at or
            // under this size are decoded at full resolution.
            val reqWidth = 2000
            val reqHeight = 2000
            val inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

            // These are fresh options, so inJustDecodeBounds is false and this decode yields the
            // bitmap, which is the function's result. It can still be null.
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
     * Doubles the sample size while the image, divided by the doubled value, stays at least the
     * requested size on both sides. E.g. 9000x8000 with 2000x2000: the halves are 4500x4000,
     * 4500/1 and 4000/1 pass so the size becomes 2, 2250/2... checked as 4500/2=2250 and
     * 4000/2=2000 pass so it becomes 4, 4500/4=1125 fails, so the result is 4 and the decode is
     * about 2250x2000.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        var inSampleSize = 1

        // Both sides must exceed the request for the loop to grow the value. E.g. 5000x3000 has a
        // half height of 1500, under 2000, so the result stays 1.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            val halfHeight: Int = options.outHeight / 2
            val halfWidth: Int = options.outWidth / 2

            while ((halfHeight / inSampleSize) >= reqHeight &&
                (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Makes each 《…》 title, brackets included, a clickable white span without an underline. The
     * non-greedy pattern gives "《A》and《B》" two separate spans, not one. Taps reach onClick only
     * when the TextView has a movement method such as LinkMovementMethod.
     */
    internal fun createSpannableString(text: String, context: Context): SpannableString {
        val spannableString = SpannableString(text)
        val regex = Regex("《(.*?)》")
        val matches = regex.findAll(text)

        for (match in matches) {
            val startIndex = match.range.first
            // IntRange.last is inclusive while spans use an exclusive end. E.g. in "Read 《Terms》"
            // the match is 5..11, so the span covers 5 until 12.
            val endIndex = match.range.last + 1

            // Each span captures its own start and end, so the click hands ClickableTermsSpan
            // exactly the title that was tapped.
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val clickedTitle = text.substring(startIndex, endIndex)
                    Log.i("DialogUtils", "createSpannableString: clicked $clickedTitle")
                    ClickableTermsSpan(text, startIndex, endIndex, context).onClick(widget)
                }

                // This overrides the default link look, which would otherwise draw the link color
                // with an underline.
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
     * Chooses how to open an ad web page from businessType. A value of 1 opens the URL with the
     * agent name and bar type "2". A value of 3 uses bar type "2" and goes through the SSO
     * redirect when a clientId exists. Any other value opens with an empty title and bar type "3".
     * Every branch returns true, even when the page opens later or fails to open.
     */
    private fun handleWebPageJump(context: Context, parts: HomeAdRouteParams?, url: String): Boolean {
        val BT_INTERNAL_AGENT = 1
        val BT_EXTERNAL_AGENT = 3
        val BT_EXTERNAL_LINK = 2

        // Null params or a null businessType count as 2, the external-link case.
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

    /**
     * Wraps the arguments in OpenNewWeb and starts SecondWebActivity. A thrown exception is logged
     * and shown as a toast. The toast gets the context only when it is an Activity, otherwise
     * null.
     */
    internal fun openSecondWeb(
        context: Context,
        url: String,
        taskName: String,
        barType: String
    ) {
        try {
            val model = OpenNewWeb(
                url = url,
                title = taskName,
                barType = barType
            )
            SecondWebActivity.navigateToSecondActivity(context, model)
        } catch (e: Exception) {
            Log.e("DialogUtils", "openSecondWeb error: ${e.message}")
            HcToast.showCenter(context as? Activity, "页面打开失败")
        }
    }

    /**
     * Without a stored token the original URL opens at once on the calling thread. Otherwise the
     * redirect URL for clientId is fetched in the background. An API failure, an empty URL or an
     * exception falls back to the original URL, and every open switches to the main thread first.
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

        // GlobalScope ties the request to no screen, so it keeps running after the caller goes
        // away. This is why each main-thread block checks again whether the Activity is finishing
        // or destroyed before opening.
        GlobalScope.launch(SupervisorJob()) {
            try {
                val resp = repository.getHomeSsoRedirectUrl(clientId)
                // resp is a Result, so a failure arrives as a value here and the catch below only
                // handles exceptions thrown along the way.
                if (resp.isFailure) {
                    Log.w("DialogUtils", "requestAuthCodeAndOpen API failed: ${resp.exceptionOrNull()?.message}")
                    withContext(Dispatchers.Main) {
                        if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext
                        openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
                    }
                    return@launch
                }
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
                withContext(Dispatchers.Main) {
                    if (context is Activity && (context.isFinishing || context.isDestroyed)) return@withContext
                    openSecondWeb(context, url, taskName, BAR_TYPE_MULTIPLE)
                }
            }
        }
    }

    /**
     * Returns true only when a jump was started. It returns false for a missing action, an empty
     * route, a "/webpage" route without a URL, or any other native route.
     */
    internal fun resolveHomeAdAction(context: Context, action: HomeAdGeneralItem): Boolean {
        val act = action.action ?: run {
            Log.i("DialogUtils", "resolveHomeAdAction: action is null, no jump")
            return false
        }
        val route = act.route ?: ""
        if (route.isEmpty()) {
            Log.i("DialogUtils", "resolveHomeAdAction: route empty, no jump")
            return false
        }

        // Only the exact string "1" means native. Any other value, null included, sends the route
        // to Flutter.
        val isNative = act.isNative == "1"
        val params = act.routeParams

        if (!isNative) {
            Log.i("DialogUtils", "resolveHomeAdAction: FlutterBoost route=$route")
            JumpFlutterUtils.jumpFlutterPage(route)
            return true
        }

        // "/webpage" is the only native route handled. Its URL and business type both come from
        // routeParams.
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
     * Writes the bitmap as a JPEG at quality 100 and reports whether it was stored. On Android Q
     * and later the MediaStore entry is inserted with IS_PENDING=1 so other apps don't see a
     * half-written file, then pending is cleared. Earlier versions need WRITE_EXTERNAL_STORAGE,
     * write into the public Pictures folder and broadcast a media scan. The MIME type is always
     * image/jpeg, whatever extension fileName has.
     */
    internal fun saveBitmapToGallery(context: Context, bitmap: Bitmap, fileName: String): Boolean {
        try {
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }

                val resolver = context.contentResolver
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                imageUri?.let { uri: Uri ->
                    val outputStream = resolver.openOutputStream(uri)

                    // When no output stream can be opened, the row just inserted is deleted so no
                    // empty pending entry is left behind.
                    outputStream?.use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    } ?: run {
                        resolver.delete(uri, null, null)
                        return false
                    }
                    
                    // After clear, the update carries only IS_PENDING=0, so no other column is
                    // rewritten.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(uri, contentValues, null, null)
                    return true
                } ?: return false
            } else {
                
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

                // FileOutputStream truncates an existing file, so a repeated fileName replaces the
                // earlier image.
                val imageFile = File(picturesDir, fileName)
                FileOutputStream(imageFile).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                }

                // Without this scan the file would not show up in gallery apps on these versions.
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

    /**
     * A null poster or an empty image string is rejected with a toast before any coroutine starts.
     * Otherwise the work moves to the three-argument overload, which is given both the context and
     * the Activity cast, the latter possibly null.
     */
    internal fun savePosterImageToAlbum(context: Context, posterInfo: SharePosterInfo?) {
        val activity = context as? Activity

        if (posterInfo == null || posterInfo.image.isEmpty()) {
            HcToast.showCenter(activity, "图片数据为空")
            return
        }
        // Decoding and JPEG encoding run on the Default dispatcher; the toasts are posted back to
        // the main thread.
        GlobalScope.launch(Dispatchers.Default) {
            savePosterImageToAlbum(posterInfo, context, activity)
        }
    }

    /**
     * Centered with a 47 margin and closed by an outside touch. isConversation and both callbacks
     * go unchanged to ConfirmDeleteDialogInit, which wires the views.
     */
    fun showConfirmDeleteDialog(
        context: Context,
        isConversation: Boolean = false,
        onConfirm: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        DialogBuilder.with<DialogConfirmDeleteBinding>(context)
            .setGravity(Gravity.CENTER)
            .setAnimation(R.style.DialogAnimation)
            .setMargin(47)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(ConfirmDeleteBindingInflater)
            .setInitView(ConfirmDeleteDialogInit(isConversation, context, onConfirm, onCancel))
            .create()
            .show()
    }

    /**
     * The default button texts are read from string resources at each call. cancelBtnVisible
     * drives both outside-touch cancelling and, through setInitData, whether the cancel button is
     * visible.
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        content: String,
        confirmText: String = context.getString(R.string.confirm),
        cancelText: String = context.getString(R.string.cancel),
        cancelBtnVisible: Boolean = true,
        onConfirm: (() -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        // Without the cancel button the dialog is not cancelled by an outside touch either.
        DialogBuilder.with<DialogExampleBinding>(context)
            .setGravity(Gravity.CENTER)
            .setMargin(47)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(cancelBtnVisible)
            .setInflateViewBinding(ConfirmDialogInflater)
            .setInitView(ConfirmDialogInit(title, content, confirmText, cancelText, onConfirm, onCancel))
            .setInitData { binding, _ -> binding.btnCancel.isVisible = cancelBtnVisible }
            .create()
            .show()
    }

    /**
     * Generic entry point: the caller supplies the binding inflater and the view setup. cancelable
     * is passed only to setCanceledOnTouchOutside, so it does not change back-button handling
     * here.
     */
    fun <VB : ViewBinding> showCustomDialog(
        context: Context,
        inflateViewBinding: (LayoutInflater) -> VB,
        initView: (VB, BaseDialog<VB>) -> Unit,
        margin: Int = 40,
        cancelable: Boolean = true
    ) {
        DialogBuilder.with<VB>(context)
            .setGravity(Gravity.CENTER)
            .setAnimation(R.style.DialogAnimation)
            .setMargin(margin)
            .setCanceledOnTouchOutside(cancelable)
            .setInflateViewBinding(inflateViewBinding)
            .setInitView(initView)
            .create()
            .show()
    }

    /**
     * Anchored at the bottom with no margin set. The current title and both callbacks are handed
     * to EditTitleDialogInit.
     */
    fun showEditTitleDialog(
        context: Context,
        currentTitle: String = "",
        onConfirm: ((String) -> Unit)? = null,
        onCancel: (() -> Unit)? = null
    ) {
        DialogBuilder.with<DialogEditTitleBinding>(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(EditTitleDialogInflater)
            .setInitView(EditTitleDialogInit(currentTitle, context, onConfirm, onCancel))
            .create()
            .show()
    }

    /**
     * This popup ignores back and outside touch, so it closes only through the close button or a
     * tap on the ad. onDismiss gets true when the user closed it: by the close button, or by a tap
     * whose jump failed. With an empty image URL nothing is shown and onDismiss(false) is called at
     * once.
     */
    fun showHomeAdtDialog(
        context: Context,
        item: HomeAdGeneralItem,
        onDismiss: ((isUserClose: Boolean) -> Unit)? = null
    ) {
        val homeAdImage = item.imageUrlForApp
        // An empty popupTitle is replaced by a fixed default title, which is used both for the
        // dialog and for the impression report.
        val title = item.popupTitle.ifEmpty { "赠送积分弹窗" }
        val travelPopupType = item.popupType
        val popupId = item.popupId
        // A mutable box that starts false. It is shared with HomeAdDialogInit, which can set it,
        // and the dismiss listener reads it when the dialog closes, so it reports the final value.
        val isUserClose = Ref.BooleanRef()

        val dialog = DialogBuilder.with<DialogAdBinding>(context)
            .setGravity(Gravity.CENTER)
            .setMargin(47)
            .setAnimation(R.style.DialogAnimation)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .setInflateViewBinding(HomeAdDialogInflater)
            .setInitView(HomeAdDialogInit(homeAdImage, context, title, travelPopupType, item, isUserClose))
            .create()

        // Attached before show so that every later dismiss reaches onDismiss.
        dialog.setOnDismissListener {
            onDismiss?.invoke(isUserClose.element)
        }

        // 首页推荐卡片曝光点
        if (homeAdImage.isNotEmpty()) {
            // The impression is reported only when the dialog is actually shown.
            CoroutineScope(Dispatchers.Default).launch {
                // The report runs on a new Default-dispatcher scope that is tied to nothing, so
                // showing the dialog does not wait for it.
                reportHomeAdImpressionSafely(popupId, title, travelPopupType)
            }
            dialog.show()
        } else {
            // The dialog built above is never shown here, so its listener never fires. onDismiss
            // is therefore called directly, exactly once, with false.
            onDismiss?.invoke(false)
        }
    }

    /**
     * type is the member flag: members are offered points, others the VIP upgrade. The two
     * buttons run onBackHome and onUpgrade.
     */
    fun showJifenBuzuDialog(
        context: Context,
        type: Boolean = false,
        onBackHome: (() -> Unit)? = null,
        onUpgrade: (() -> Unit)? = null
    ) {
        // Outside touches do not close this dialog. type and both callbacks go to
        // JifenBuzuDialogInitializer, which chooses the content.
        DialogBuilder.with<DialogJifenBuzuBinding>(context)
            .setGravity(Gravity.CENTER)
            .setMargin(40)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(false)
            .setInflateViewBinding(JifenBuzuDialogInflater)
            .setInitView(JifenBuzuDialogInitializer(type, context, onBackHome, onUpgrade))
            .create()
            .show()
    }

    fun showMidAutumnPopupDialog(
        context: Context,
        imageUrl: String,
        onConfirm: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null
    ) {
        // onConfirm runs on a tap on the poster; onDismiss on every dismiss, outside touches too.
        val dialog = DialogBuilder.with<DialogAutumnBinding>(context)
            .setGravity(Gravity.CENTER)
            .setMargin(0)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(MidAutumnPopupInflater)
            .setInitView(MidAutumnPopupInitializer(imageUrl, onConfirm))
            .create()

        dialog.setOnDismissListener {
            onDismiss?.invoke()
        }

        dialog.show()
        // The impression is tracked right after show on every call, without the image checks the
        // home ad dialog makes.
        TrackManager.trackAutumnImpression()
    }

    /**
     * The same shareCallback is called with "-1" on every dismiss and is also wrapped by the two
     * dispatcher listeners registered after show. It can therefore receive both a dispatcher
     * result and the dismiss "-1".
     */
    fun showPosterShareDialog(context: Context, posterInfo: SharePosterInfo? = null, shareCallback: (String) -> Unit) {
        val dialog = DialogBuilder.with<ShareImgLayoutBinding>(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(PosterShareInflater)
            .setInitView(PosterShareDialogBinder(context, posterInfo))
            .create()
        dialog.setOnDismissListener {
            shareCallback("-1")
        }
        dialog.show()

        val dispatcher = ShareCallbackDispatcher
        dispatcher.registerContactListener(PosterShareCallbackListener(shareCallback))
        dispatcher.registerPublishListener(PosterShareListener(shareCallback))
    }

    fun showShareDialog(context: Context, shareVideoParams: ShareVideoParams, shareCallback: (String) -> Unit, ) {
        // A null platform list becomes an empty list before it reaches ShareDialogBinder.
        val platforms = shareVideoParams.platforms ?: listOf()
        val dialog = DialogBuilder.with<ShareLayoutBinding>(context)
            .setGravity(Gravity.BOTTOM)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(ShareInflater)
            .setInitView(ShareDialogBinder(platforms, context, shareVideoParams))
            .create()
        dialog.setOnDismissListener {
            shareCallback("-1")
        }
        dialog.show()

        val dispatcher = ShareCallbackDispatcher
        dispatcher.registerContactListener(ShareContactListener(shareCallback))
        dispatcher.registerPublishListener(SharePublishListener(shareCallback))
    }

    /**
     * Neither the back button nor an outside touch closes this dialog, so closing is left to
     * UserAgreementBinder, which receives onAgree and onExit.
     */
    fun showUserAgreementDialog(
        context: Context,
        agreementText: String,
        marginValue: Int = 35,
        onExit: (() -> Unit)? = null,
        onAgree: (() -> Unit)? = null
    ) {
        DialogBuilder.with<DialogUserAgreementBinding>(context)
            .setGravity(Gravity.CENTER)
            .setMargin(marginValue)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(false)
            .setCancelable(false)
            .setInflateViewBinding(UserAgreementInflater)
            .setInitView(UserAgreementBinder(agreementText, context, onAgree, onExit))
            .create()
            .show()
    }

    fun showYouthModeNightAlert(
        context: Context,
        confirmListener: (() -> Unit)? = null
    ) {
        // The night alert and the time-limit alert differ only in their string resources, and both
        // go through the guard in showYouthModeAlert.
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

    @Volatile
    internal var youthModeAlertShowing = false
    private fun showYouthModeAlert(
        context: Context,
        titleResId: Int,
        messageResId: Int,
        confirmListener: (() -> Unit)?
    ) {
        if (youthModeAlertShowing) return
        youthModeAlertShowing = true
        DialogBuilder.with<DialogYouthModeBinding>(context)
            .setGravity(Gravity.CENTER)
            .setWidth(280)
            .setAnimation(R.style.DialogAnimation)
            .setCanceledOnTouchOutside(true)
            .setInflateViewBinding(YouthModeInflater)
            .setInitView(YouthModeBinder(titleResId, messageResId, confirmListener))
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
