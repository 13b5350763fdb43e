package com.hc.intelli_easy.webview.fragment.web_fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import cn.jpush.android.api.JPushInterface
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseFragment
import com.hc.intelli_easy.databinding.FragmentWebviewBinding
import com.hc.intelli_easy.databinding.NetErrorRlBinding
import com.hc.intelli_easy.event.EventLoginStatusChanged
import com.hc.intelli_easy.event.EventTokenOutOf
import com.hc.intelli_easy.event.RefreshHome
import com.hc.intelli_easy.network.VersionCheckResponse
import com.hc.intelli_easy.utils.DeviceUtil
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.KeyBoardUtil2
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.ShareCallbackDispatcher
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.VideoDownloadUtil
import com.hc.intelli_easy.utils.WeChatShareManager
import com.hc.intelli_easy.utils.WebViewNetworkMonitor
import com.hc.intelli_easy.utils.mouthcamera.MouthDetectionHelper
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.FragmentType
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.ShareConversation
import com.hc.intelli_easy.webview.bean.ShareLink
import com.hc.intelli_easy.webview.bean.ShareLinkOrImage
import com.hc.intelli_easy.webview.bean.SharePlatform
import com.hc.intelli_easy.webview.bean.SharePlatforms
import com.hc.intelli_easy.webview.bean.SharePosterInfo
import com.hc.intelli_easy.webview.bean.ShareVideoParams
import com.hc.intelli_easy.webview.global.WebPageListener
import com.hc.intelli_easy.webview.handleMessage.ActionListenerFragment
import com.hc.intelli_easy.webview.handler.FileUploadByH5Handler
import com.hc.intelli_easy.webview.handler.FileUploadHandler
import com.hc.intelli_easy.webview.handler.ImageHandler
import com.hc.intelli_easy.webview.handler.LocalFileServer
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.handler.VoiceHandler
import com.hc.intelli_easy.webview.handler.WebViewHandler
import com.hc.intelli_easy.webview.handler.WebViewHandlerFragment
import com.hc.intelli_easy.webview.inter.CallbackFromActivityRequest
import com.hc.intelli_easy.webview.inter.CheckCameraPermissionListener
import com.hc.intelli_easy.webview.inter.CheckGalleryPermissionListener
import com.hc.intelli_easy.webview.inter.CheckNotificationListener
import com.hc.intelli_easy.webview.inter.CheckRecordAudioPermissionListener
import com.hc.intelli_easy.webview.inter.CheckStoragePermissionListener
import com.hc.intelli_easy.webview.inter.DeleteCallback
import com.hc.intelli_easy.webview.inter.ShareCallback
import com.hc.intelli_easy.webview.offline.sync.OfflineConfigSync
import com.hc.intelli_easy.webview.plugin.PluginRegistry
import com.hc.intelli_easy.webview.plugin.WebBridgePluginManager
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.jvm.internal.Ref

/**
 * openNewWeb being null marks a home entry (see isHomeEntry); fragmentType AGENT_PAGE makes
 * openNewChat skip its URL change.
 */
class WebFragment(
    val openNewWeb: OpenNewWeb? = null,
    val fragmentType: FragmentType = FragmentType.HOME_PAGE
) : BaseFragment<FragmentWebviewBinding, WebViewContract.View, WebViewPresenter>()
    , WebViewContract.View, WebPageListener,
    MyBridgeWebView.ChooseFileCallback,WebViewHandler.WebViewUrlEncoder,
    CallbackFromActivityRequest {

    /**
     * Set through setShareCallback and setDeleteCallback; while null, bridge calls routed to them
     * do nothing.
     */
    private var shareCallback: ShareCallback? = null
    private var deleteCallback: DeleteCallback? = null
    /**
     * Stored by setItemClick and later handed to shareCallback.shareSessionWithUrl.
     */
    private var sharePlatform: SharePlatform? = null
    /**
     * H5 function name saved by startShareSession; onCancelShare calls it with code -1.
     */
    private var shareH5Callback: String? = null
    /**
     * H5 function name saved by startDeleteMessage; onConfirmDelete calls it with code "1" and
     * onCancelDelete with "-1".
     */
    private var deleteH5Callback: String? = null
    /**
     * Millisecond timestamp written when a delete session is confirmed or cancelled.
     * startDeleteMessage ignores calls within 500 ms of it: end at 10,000 and a call at 10,300
     * gives 300 < 500, so it is dropped, while a call at 10,600 proceeds. The starting value 0
     * lets the first call through.
     */
    private var deleteSessionEndTime: Long = 0
    /**
     * The lateinit handlers are all assigned in initHandlers during initView. Reading one earlier
     * throws, which is why reRegisterPluginsIfDisplaced, onBecomeVisible and onDestroyView check
     * isInitialized first.
     */
    lateinit var webViewHandler: WebViewHandlerFragment
    private lateinit var permissionHandler: PermissionHandler
    lateinit var fileUploadHandler: FileUploadHandler
    lateinit var fileUploadByH5Handler: FileUploadByH5Handler
    lateinit var voiceHandler: VoiceHandler
    lateinit var imageHandler: ImageHandler

    private var firstEnterIsHasToken = false//记录首次进入是否有token，如果有第一次不需要token状态变更,需要第一次登录后的状态变更
    override val presenter: WebViewPresenter by lazy(WebViewPresenterProvider)
    private lateinit var netErrorRlBinding: NetErrorRlBinding
    /**
     * Set by the bridge's tokenOutOfDate. onRefreshHome then opens login with no delay and clears
     * the flag once it finds no token.
     */
    private var isNeedLogin = false
    /**
     * Set from pageFinish and pageError and cleared by reloadWebView; only while it is true does
     * maybeAutoReloadAfterNetworkRestore reload.
     */
    private var lastLoadFailed = false
    /**
     * True only when the fragment was created without openNewWeb; startOfflineSyncThenAds does
     * nothing otherwise.
     */
    private var isHomeEntry = false
    /**
     * Makes requestBootstrapHomeAdOnce one-shot for the lifetime of this fragment instance.
     */
    private var homeBootstrapAdRequested = false
    /**
     * Registered in onResume and unregistered in onPause and onDestroy. The callback switches to
     * the UI thread because the reload touches views and the WebView.
     */
    private val networkRestoreListener = object : WebViewNetworkMonitor.OnNetworkRestoredListener {
        override fun onNetworkRestored() {
            if (!isAdded) return
            requireActivity().runOnUiThread { maybeAutoReloadAfterNetworkRestore("onAvailable") }
        }
    }
    /**
     * Reset by pageStart and set by the first dismissNativeLoading, so repeated dismiss calls for
     * the same page are ignored until the next page starts.
     */
    private var nativeLoadingDismissedForCurrentPage = false
    /**
     * Receives H5 bridge calls passed in through WebViewHandlerFragment and the plugin registry.
     * Most methods post to the UI thread and check isAdded both before posting and inside the
     * posted block, because the fragment can be detached between the two.
     */
    private val actionListener = object : ActionListenerFragment {
        override fun onActionCallBack(script: String?) {
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // A null script is ignored; the JavaScript result is discarded.
                script?.let { binding.webView.evaluateJavascript(it) { } }
            }
        }

        override fun endVoiceInput(callbackName: String?) {
            voiceHandler.endVoiceInput(callbackName)
        }

        override fun getNavigationMode(callbackName: String?) {
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // The boolean goes into the JSON as a string: callback "cb" with gestures on
                // yields cb({"isFullScreen": "true"}).
                val isGestureFullScreen = DeviceUtil.isGestureNavigationEnabled(requireContext())
                val script = "$callbackName({\"isFullScreen\": \"$isGestureFullScreen\"})"
                binding.webView.evaluateJavascript(script) { }
            }
        }

        override fun cancelVoiceInput(callbackName: String) {
            voiceHandler.cancelVoiceInput(callbackName)
        }

        override fun saveBase64Image(callbackName: String?, base64: String?) {
            // The storage permission is checked first. When granted, the save happens only if both
            // callbackName and base64 are non-empty, otherwise it returns without any callback; a
            // denial reports code "0" only when a callback name exists.
            permissionHandler.checkStoragePermission(object : CheckStoragePermissionListener {
                override fun onAllowed() {
                    if (callbackName.isNullOrEmpty() || base64.isNullOrEmpty()) return
                    imageHandler.saveBase64Image(base64, callbackName)
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        imageHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        override fun dismissNativeLoading() {
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // The first call after pageStart dismisses both the LoadingUtils dialog and the
                // WebView's own native loading; later calls for the same page return here.
                if (nativeLoadingDismissedForCurrentPage) {
                    android.util.Log.d("WebFragment", "dismissNativeLoading duplicated in same page, ignored")
                    return@runOnUiThread
                }
                nativeLoadingDismissedForCurrentPage = true
                LoadingUtils.dismiss()
                binding.webView.dismissNativeLoading()
            }
        }

        override fun generalShareWithPlatforms(callbackName: String?, data: ShareVideoParams) {
            requireActivity().runOnUiThread {
                DialogUtils.showShareDialog(requireActivity(), data,
                    GeneralShareCallback(callbackName, this@WebFragment))
            }
        }

        override fun downloadVideo(callbackName: String?, url: String) {
            requireActivity().runOnUiThread {
                // The loading dialog cannot be dismissed by touching outside it, and
                // CancelAllDownloads is passed as its listener; DownloadVideoCallback receives
                // this fragment and the H5 callback name.
                LoadingUtils.show(requireActivity(), cancelOnTouchOutside = false, listener = CancelAllDownloads)
                VideoDownloadUtil.downloadVideo(requireContext(), url,
                    DownloadVideoCallback(this@WebFragment, callbackName))
            }
        }

        override fun showSharePoster(callbackName: String?, imageData: SharePosterInfo?) {
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // This also closes the "正在生成图片" loading that setItemClick shows for the POSTER
                // platform.
                LoadingUtils.dismiss()
                // A missing or empty image shows imageData.msg, or the default text when imageData
                // is null, then closes the poster model. Otherwise the model is closed before the
                // poster share dialog opens.
                if (imageData == null || imageData.image.isNullOrEmpty()) {
                    val msg = imageData?.msg ?: "图片生成失败，请重试"
                    HcToast.showCenter(requireActivity(), msg)
                    shareCallback?.closeSharePosterModel()
                } else {
                    shareCallback?.closeSharePosterModel()
                    DialogUtils.showPosterShareDialog(
                        requireActivity(),
                        imageData,
                        SharePosterCallback(callbackName, this@WebFragment))
                }
            }
        }

        override fun shareLink(data: ShareLink) {
            requireActivity().runOnUiThread {
                try {
                    // Builds a plain-text ACTION_SEND intent whose text is the share text and URL
                    // joined by a newline: text "T" and url "U" give "T\nU". Any exception from
                    // starting the chooser is swallowed.
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                    }.apply {
                        putExtra(Intent.EXTRA_TITLE, data.title)
                        putExtra(Intent.EXTRA_TEXT, (data.text + "\n" + data.url))
                    }
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_to)))
                } catch (e: Exception) {
                }
            }
        }

        override fun shareLinkOrImage(callbackName: String?, shareParams: ShareLinkOrImage?) {
            // This validation runs on the calling thread before the isAdded check. Missing params
            // show a toast and answer H5 with code '0' in a single-quoted object.
            if (shareParams == null || shareParams.type.isNullOrBlank()) {
                HcToast.showCenter(requireActivity(), "分享参数缺失")
                if (callbackName != null) {
                    binding.webView.evaluateJavascript(callbackName + "({'code':'0'})") {}
                }
                return
            }
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                try {
                    val wxListener = WxShareCallback(this@WebFragment, callbackName)
                    // When the manager returns false, the listener is unregistered from
                    // ShareCallbackDispatcher, a toast built from R.string.wechat_not_found is
                    // shown, and H5 receives code '0'.
                    val success = WeChatShareManager.getInstance().shareLinkOrImage(
                        shareParams,
                        requireContext(),
                        wxListener
                    )
                    if (!success) {
                        ShareCallbackDispatcher.unregisterWxShareListener(wxListener)
                        HcToast.showCenter(
                            requireActivity(),
                            requireActivity().resources.getString(R.string.wechat_not_found)
                        )
                        if (callbackName != null) {
                            binding.webView.evaluateJavascript(callbackName + "({'code':'0'})") {}
                        }
                    }
                } catch (e: Exception) {
                    // Any exception thrown while sharing is logged, shown as a toast and reported
                    // to H5 as code '0'.
                    android.util.Log.e("WebFragment", "shareLinkOrImage fallback failed", e)
                    HcToast.showCenter(requireActivity(), "分享失败")
                    if (callbackName != null) {
                        binding.webView.evaluateJavascript(callbackName + "({'code':'0'})") {}
                    }
                }
            }
        }

        override fun showNativeDialog(purchaseInfo: String?) {
            requireActivity().runOnUiThread {
                // Acts only when stored user data exists. Membership is true only when isMember
                // equals "1", and the flag goes to the dialog directly and wrapped in a
                // Ref.BooleanRef for ShowNativeDialogJump.
                val userData = SpUtil.getUserData()
                if (userData != null) {
                    var isMember = "1" == userData.isMember
                    DialogUtils.showJifenBuzuDialog(requireActivity(), isMember,
                        ShowNativeDialogNoop,
                        ShowNativeDialogJump(Ref.BooleanRef().apply { element = isMember }))
                }
            }
        }

        override fun shareSessionWithUrl(
            data: ShareConversation
        ) {
            requireActivity().runOnUiThread {
                shareCallback?.shareSessionWithUrl(data,sharePlatform)
            }
        }

        override fun syncWebTitle(title: String?) {
            requireActivity().runOnUiThread {
                // 可在此处更新自定义标题栏
            }
        }

        override fun updateShareItemStatus(isJoin: Boolean, canShare: Boolean) {
            requireActivity().runOnUiThread {
                shareCallback?.updateShareItemStatus(isJoin, canShare)
            }
        }

        override fun startPushService(callbackName: String) {
            if (!isAdded) return
            requireActivity().runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // Answers H5 with code "1" when notifications are allowed and "0" when denied, in
                // each case only if a callback name was given.
                permissionHandler.checkoutNotification(object : CheckNotificationListener {
                    override fun onAllowed() {
                        if (!callbackName.isNullOrEmpty()) {
                            binding.webView.evaluateJavascript("$callbackName({\"code\":\"1\"})") { }
                        }
                    }

                    override fun onDenied() {
                        if (!callbackName.isNullOrEmpty()) {
                            binding.webView.evaluateJavascript("$callbackName({\"code\":\"0\"})") { }
                        }
                    }
                })
            }
        }

        override fun updateDeleteMessageStatus(canDelte: Boolean) {
            requireActivity().runOnUiThread {
                deleteCallback?.updateDeleteStatus(canDelte)
            }
        }

        // The record-audio permission is checked before starting. An exception thrown while
        // starting is logged and reported as code "0" with its message, while a denial reports the
        // permission message.
        override fun startVoiceInput(callbackName: String?) {
            permissionHandler.checkRecordAudioPermission(object : CheckRecordAudioPermissionListener {
                override fun onAllowed() {
                    try {
                        voiceHandler.startVoiceInput(callbackName)
                    } catch (e: Exception) {
                        android.util.Log.e("WebFragment", "startVoiceInput failed", e)
                        if (!callbackName.isNullOrEmpty()) {
                            voiceHandler.callbackError(callbackName, "0", "语音识别失败: ${e.message}")
                        }
                    }
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        voiceHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        // Finishes the host activity rather than stepping back through WebView history.
        override fun goBack() {
            requireActivity().runOnUiThread { requireActivity().finish() }
        }

        override fun startShareSession(callbackName: String?, shareData: SharePlatforms?) {
            requireActivity().runOnUiThread {
                // The callback name is stored after the data is handed to shareCallback, so
                // onCancelShare can answer this session later.
                shareCallback?.startShareSession(callbackName,shareData)
                shareH5Callback = callbackName
            }
        }

        override fun startDeleteMessage(callbackName: String) {
            android.util.Log.d("DeleteDebug", "[DEBUG] DP6a bridge startDeleteMessage callback=" + callbackName)
            requireActivity().runOnUiThread {
                // Drops re-entry within 500 ms of the last confirm or cancel (see
                // deleteSessionEndTime).
                if (System.currentTimeMillis() - deleteSessionEndTime < 500) {
                    android.util.Log.d("DeleteDebug", "[DEBUG] suppress re-entry within 500ms after session end")
                    return@runOnUiThread
                }
                deleteCallback?.startDeleteSession(callbackName)
                deleteH5Callback = callbackName
            }
        }

        override fun openCamera(callbackName: String) {
            permissionHandler.checkCameraPermission(object : CheckCameraPermissionListener {
                override fun onAllowed() {
                    try {
                        // 使用现有的imageHandler打开相机，传递callbackName参数
                        imageHandler.openCamera(callbackName)
                    } catch (e: Exception) {
                        android.util.Log.e("WebFragment", "openCamera failed", e)
                        if (!callbackName.isNullOrEmpty()) {
                            imageHandler.callbackError(callbackName, "0", "打开相机失败: ${e.message}")
                        }
                    }
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        imageHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        override fun openAlbum(callbackName: String) {
            permissionHandler.checkGalleryPermission(object : CheckGalleryPermissionListener {
                override fun onAllowed() {
                    try {
                        // Unlike openCamera, an exception thrown here is only logged, and H5
                        // receives no error callback.
                        imageHandler.openAlbum(callbackName)
                    } catch (e: Exception) {
                        android.util.Log.e("WebFragment", "openAlbum failed", e)
                    }
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        imageHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        override fun openAlbumNewMethod(callbackName: String, maxNum: Int) {
            val activity = requireActivity()
            // The newer picker needs a ComponentActivity; with any other host it returns without a
            // callback. maxNum is passed on unchanged.
            if (activity !is ComponentActivity) return
            permissionHandler.checkGalleryPermission(object : CheckGalleryPermissionListener {
                override fun onAllowed() {
                    try {
                        imageHandler.openAlbumNewMethod(activity, callbackName, maxNum)
                    } catch (e: Exception) {
                        android.util.Log.e("WebFragment", "openAlbumNewMethod failed", e)
                    }
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        imageHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        override fun openCameraNewMethod(callbackName: String) {
            val activity = requireActivity()
            if (activity !is ComponentActivity) return
            permissionHandler.checkCameraPermission(object : CheckCameraPermissionListener {
                override fun onAllowed() {
                    try {
                        imageHandler.openCameraNewMethod(activity, callbackName)
                    } catch (e: Exception) {
                        android.util.Log.e("WebFragment", "openCameraNewMethod failed", e)
                    }
                }

                override fun onDenied(message: String) {
                    if (!callbackName.isNullOrEmpty()) {
                        imageHandler.callbackError(callbackName, "0", message)
                    }
                }
            })
        }

        override fun tokenOutOfDate() {
            requireActivity().runOnUiThread {
                // The flag is set before EventTokenOutOf is posted, so a later RefreshHome opens
                // login without delay.
                isNeedLogin = true
                tokenOutOfCallback()
            }
        }

        /**
         * 打开原生舌诊采集页
         * @param callbackName H5 callback function name
         */
        override fun openTongueCapture(callbackName: String?) {
            requireActivity().runOnUiThread {
                // TongueCaptureCallback receives this fragment and the H5 callback name.
                MouthDetectionHelper.startMouthDetection(requireActivity(), TongueCaptureCallback(this@WebFragment, callbackName))
            }
        }
    }

    override fun needEventBus(): Boolean {
        return true
    }

    /**
     * 绑定 / 重绑图片上传相关 Handler 到当前 WebView。
     */
    private fun bindImageUploadHandlers() {
        val activity = requireActivity()
        // With a non-ComponentActivity host the upload handlers stay unbound.
        if (activity !is ComponentActivity) return

        // Called from initHandlers, reRegisterPluginsIfDisplaced and onBecomeVisible;
        // onDestroyView unbinds both handlers.
        fileUploadByH5Handler.bind(activity, binding.webView)
        fileUploadHandler.bind(activity, binding.webView)
    }

    /** 初始化WebView相关的Handler */
    private fun initHandlers() {
        // 创建WebViewHandler并初始化
        webViewHandler = WebViewHandlerFragment(requireContext(), binding.webView)
        // This fragment is passed twice because it implements several of the listener interfaces
        // declared on the class.
        webViewHandler.initWebView(actionListener, this, this)


        val registry = PluginRegistry
        // The context is cast to Activity, so a host that is not an Activity throws here.
        val baseActivity = requireContext() as Activity
        // The handlers of one bundle are kept in fields so reRegisterPluginsIfDisplaced can
        // rebuild a HandlerBundle from the same instances.
        val handlers = registry.createHandlerBundle(baseActivity, binding.webView)
        permissionHandler = handlers.permissionHandler
        fileUploadHandler = handlers.fileUploadHandler
        fileUploadByH5Handler = handlers.fileUploadByH5Handler
        voiceHandler = handlers.voiceHandler
        imageHandler = handlers.imageHandler

        // Upload handlers are bound before registerAll wires the plugins to the WebView.
        bindImageUploadHandlers()

        registry.registerAll(requireContext() as Activity, binding.webView, actionListener, handlers)

    }

    /**
     * 若 WebBridgePluginManager 当前持有的 WebView 不是本 Fragment 的 WebView，
     * 重新执行 registerAll 将 Plugin 指向本 WebView，并重新绑定图片上传。
     */
    private fun reRegisterPluginsIfDisplaced() {
        // Returns before initHandlers has run. permissionHandler is assigned first and the rest
        // follow directly from the same bundle, so it is enough to test this one field.
        if (!::permissionHandler.isInitialized) return
        if (!isAdded || activity == null) return
        val manager = WebBridgePluginManager.getInstance()
        // The singleton manager may currently hold another screen's WebView; only then are the
        // plugins re-registered here.
        if (manager.isCurrentWebView(binding.webView)) {
            return // 插件仍指向本 WebView，无需重注册
        }
        // Reuses the existing handler instances instead of creating new ones.
        val handlers = PluginRegistry.HandlerBundle(
            permissionHandler
            , fileUploadHandler, fileUploadByH5Handler
            , voiceHandler, imageHandler
        )
        PluginRegistry.registerAll(requireContext() as Activity, binding.webView, actionListener, handlers)
        bindImageUploadHandlers()
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    override fun initView() {
        // Shown immediately. Its cancel action finishes the host activity, and finishLoading,
        // pageFinish, pageError or dismissNativeLoading dismiss it.
        LoadingUtils.show(requireContext(), false) {
            requireActivity().finish()
        }
        netErrorRlBinding = NetErrorRlBinding.bind(binding.netErrorLayout.root)
        // Keyboard resize setup is deferred by 1000 ms and rechecks isAdded, because the fragment
        // may be gone by then.
        binding.webView.postDelayed({
            if (isAdded && activity != null) {
                KeyBoardUtil2().init(requireContext() as Activity).resizeScreenEnable(true)
            }
        },1000)
        // 只有同意了用户协议才注册转发 Flutter 的 Event
        val userAgree = SpUtil.getBoolean("user_agreement_agreed", false)
        if (userAgree) {
            if (isAdded) {
                JumpFlutterUtils.registerFlutterEventListeners(requireContext())
            }
        }
        isHomeEntry = openNewWeb == null


        // Must run before the webViewHandler calls below, because it assigns webViewHandler.
        initHandlers()

        val token = SpUtil.getToken()
        // Seeds the login-transition logic in onLoginStatusChanged.
        firstEnterIsHasToken = !token.isNullOrEmpty()
        if (openNewWeb == null) {
            webViewHandler.setIsHomePage(true)
        } else {
            // The !! throws if an OpenNewWeb arrives without a url.
            webViewHandler.setWebViewUrl(openNewWeb.url!!)
        }
        // Passes the wait-load state to the view; pageFinish also keeps the loading dialog while
        // the URL contains wait_load=1.
        binding.webView.setIsHasWaitLoad(webViewHandler.isHasWaitLoad())

        netErrorRlBinding.tvReload.setOnClickListener {
            // After a renderer crash the WebView is not reused and the whole activity is
            // recreated; otherwise the same page reloads.
            if (binding.webView.isRendererCrashed) {
                // 渲染器进程已崩溃，不再复用当前 WebView，改为重建 Activity
                android.util.Log.w("WebViewNet", "[Reload] manual reload after renderer crash -> recreate activity")
                activity?.recreate()
            } else {
                reloadWebView("manual")
            }
        }
    }

    fun hideInput(){
        binding.webView.hideInput()
    }

    override fun initData() {
        // Loads whichever URL initView configured, either the home page or openNewWeb.url.
        webViewHandler.loadUrl(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Plugins are realigned before webViewHandler resumes, and onBecomeVisible repeats the
        // check, which returns early when they already point here.
        reRegisterPluginsIfDisplaced()
        webViewHandler.onResume()
        uploadRegisterId()
        WebViewNetworkMonitor.register(networkRestoreListener)
        // Checks right away because restore events that arrived while paused were missed when the
        // listener was unregistered.
        maybeAutoReloadAfterNetworkRestore("resume-check")
        onBecomeVisible()
    }

    private fun onBecomeVisible() {
        // 可见时让 Plugin 重新对齐到本 WebView
        reRegisterPluginsIfDisplaced()
        // 再次绑定图片上传 Handler
        if (::fileUploadByH5Handler.isInitialized && ::fileUploadHandler.isInitialized) {
            bindImageUploadHandlers()
        }
        LocalFileServer.touch()
    }

    override fun onPause() {
        super.onPause()
        webViewHandler.onPause()
        // Unregistered here, so network changes while paused are only noticed by the resume-check
        // in onResume.
        WebViewNetworkMonitor.unregister(networkRestoreListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        WebViewNetworkMonitor.unregister(networkRestoreListener)
        webViewHandler.onDestroy()
        voiceHandler.release()
    }

    override fun onDestroyView() {
        // Unbinding happens before super.onDestroyView while the binding is still reachable.
        if (::fileUploadByH5Handler.isInitialized) {
            fileUploadByH5Handler.unbind(binding.webView)
        }
        if (::fileUploadHandler.isInitialized) {
            fileUploadHandler.unbind(binding.webView)
        }
        super.onDestroyView()
        LoadingUtils.onDestroy()
    }

    /**
     * For hosts that show this fragment again without a lifecycle resume. Unlike onResume, it
     * neither registers the network listener nor uploads the registration id.
     */
    fun fragmentOnResume() {
        // 恢复可见时把 Plugin 重新对齐到本 WebView
        reRegisterPluginsIfDisplaced()
        webViewHandler.onResume()
        onBecomeVisible()
    }

    /**
     * 获取极光推送 registerId 并上传到服务器
     */
    internal fun uploadRegisterId() {
        // An empty or null registration id sends nothing; the id is read a second time for the
        // upload.
        if (!TextUtils.isEmpty(JPushInterface.getRegistrationID(requireContext()))) {
            presenter.updatePushId(JPushInterface.getRegistrationID(requireContext()))
        }
    }

    override fun chooseFile(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // Uses the calling WebView when it is a MyBridgeWebView and falls back to this fragment's
        // WebView otherwise.
        val targetWebView = webView as? MyBridgeWebView ?: binding.webView
        fileUploadHandler.chooseFile(filePathCallback, fileChooserParams, requireActivity(), targetWebView)
    }

    override fun encodeUrl(url: String): String {
        return presenter.encodeUrl(url)
    }

    override fun finishLoading() {
        LoadingUtils.dismiss()
    }

    override fun checkVersionResponse(data: VersionCheckResponse) {
    }

    /**
     * 显示或隐藏 WebView 底部占位区域
     */
    fun isShowHodlerView(isShow: Boolean, holderHeight: Int) {
        // Needs FrameLayout.LayoutParams or the cast throws. Height comes from the current
        // measured height: 2000 with holderHeight 300 gives 1700, and hiding restores
        // MATCH_PARENT.
        val webView: View = binding.webView
        val params = webView.layoutParams as FrameLayout.LayoutParams
        if (isShow) {
            params.height = webView.height - holderHeight
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        webView.layoutParams = params
        webView.requestLayout()
    }

    /**
     * WebView 可后退时先后退并返回 false，否则返回 true
     */
    fun isWebviewCanFinish(): Boolean {
        // backPress runs on every call, before history is checked.
        webViewHandler.backPress()
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return false
        }
        return true
    }

    /**
     * 分享平台选择
     * @param sharePlatform
     */
    fun setItemClick(sharePlatform: SharePlatform) {
        this.sharePlatform = sharePlatform
        // Only the poster platform shows a "正在生成图片" loading; cancelling it closes the poster
        // model, and showSharePoster dismisses it when the image arrives.
        if (sharePlatform.code == SharePlatform.POSTER.code) {
            LoadingUtils.show(requireActivity(), false, message = "正在生成图片") {
                shareCallback?.closeSharePosterModel()
            }
        }
        webViewHandler.sendPlatformInfo(sharePlatform)
    }

    /**
     * 分享全选分享
     * @param selectAllCode
     */
    fun selectAllShareItems(selectAllCode: String) {
        webViewHandler.selectAllShareItems(selectAllCode)
    }

    /**
     * 更新分享刷新
     * @param openNewWeb
     */
    fun updateNewRefresh(openNewWeb: OpenNewWeb? = null, showLoading: Boolean = true) {
        // With a target URL it optionally shows loading and loads that URL. Without one it returns
        // to the home base URL unless the current URL is already the same effective home URL.
        if (openNewWeb != null) {
            if (showLoading) {
                LoadingUtils.show(requireContext(), false)
            }
            webViewHandler.setWebViewUrl(openNewWeb.url)
            webViewHandler.loadUrl(requireContext())
        } else {
            val homeBaseUrl = webViewHandler.getHomeBaseUrl()
            val currentUrl = binding.webView.url ?: ""
            if (webViewHandler.isSameEffectiveHomeUrl(homeBaseUrl, currentUrl)) {
                return
            }
            webViewHandler.setWebViewUrl(homeBaseUrl)
            webViewHandler.loadUrl(requireContext())
        }
    }

    override fun shouldOverrideUrlLoading(webView: WebView?, s: String?): Boolean {
        return false
    }

    override fun pageTitle(webView: WebView?, s: String?) {
    }

    override fun pageProgress(webView: WebView?, i: Int) {
    }

    override fun pageFinish(view: WebView?, clientId: String?, lastLoadFailed: Boolean) {
        this.lastLoadFailed = lastLoadFailed
        // A null URL makes contains() yield null, and null == false is false, so the loading
        // dialog is kept; it is dismissed only for a known URL without wait_load=1.
        if (binding.webView.url?.contains("wait_load=1") == false) {
            LoadingUtils.dismiss()
        }
        // A failure shows the inner error panel, and success hides the outer one; pageError is
        // what makes both visible.
        if (lastLoadFailed) {
            netErrorRlBinding.llErrorInner.visibility = View.VISIBLE
        } else {
            netErrorRlBinding.rlError.visibility = View.GONE
        }
    }

    override fun pageStart(webView: WebView?, s: String?) {
        // Starts a new page, so the next dismissNativeLoading takes effect again.
        nativeLoadingDismissedForCurrentPage = false
    }

    override fun pageError() {
        LoadingUtils.dismiss()
        lastLoadFailed = true
        // 页面加载失败：打印网络诊断信息
        WebViewNetworkMonitor.logDiagnostics("page_error")
        // Both error layers are shown so the reload button is reachable.
        netErrorRlBinding.rlError.visibility = View.VISIBLE
        netErrorRlBinding.llErrorInner.visibility = View.VISIBLE
    }

    /**
     * 加载指定页面
     */
    fun refreshData(openNewWeb: OpenNewWeb) {
        // Loads the given URL with no loading dialog and no same-URL check.
        webViewHandler.setWebViewUrl(openNewWeb.url)
        webViewHandler.loadUrl(requireContext())
    }

    /**
     * 首页入口：首帧后挂载 OfflineConfigSync，结束后请求首页广告。
     */
    fun startOfflineSyncThenAds(requestHomeAd: () -> Unit = {}) {
        // Only a home entry runs this. Below API 30 offline sync is skipped and the ad is
        // requested once directly.
        if (!isHomeEntry) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Log.i("WebFragment", "[离线流程] SDK<30，跳过 OfflineConfigSync，直接冷启动广告")
            requestBootstrapHomeAdOnce(requestHomeAd)
            return
        }

        Log.i("WebFragment", "[离线流程] 首帧后挂载 OfflineConfigSync（结束后弹广告）")
        // Posted to the root view so it runs after the current frame work, with isAdded checked
        // again. The host must be an AppCompatActivity or the cast throws.
        binding.root.post {
            if (!isAdded) return@post
            OfflineConfigSync.startAfterFirstFrame(
                requireActivity() as AppCompatActivity,
                LoadWebViewUrlAction(this@WebFragment),
                ReloadWithOnlineHomeAction(this@WebFragment),
                RequestHomeAdAction(this@WebFragment, requestHomeAd)
            )
        }
    }

    internal fun requestBootstrapHomeAdOnce(requestHomeAd: () -> Unit = {}) {
        // The first call sets the flag and runs the lambda; any later call returns here, even with
        // a different lambda.
        if (homeBootstrapAdRequested) return
        homeBootstrapAdRequested = true
        requestHomeAd()
    }

    private fun maybeAutoReloadAfterNetworkRestore(reason: String) {
        // The checks run in order: still attached, renderer not crashed, last load failed, network
        // online. All four must pass before a reload.
        if (!isAdded) return
        if (binding.webView.isRendererCrashed) {
            Log.w("WebViewNet", "[Reload] skip auto reload($reason): renderer crashed, waiting for manual reload")
            return
        }
        if (!lastLoadFailed) return
        if (!WebViewNetworkMonitor.isOnline()) return
        Log.i("WebViewNet", "[Reload] network restored after failure -> auto reload($reason)")
        reloadWebView("auto-$reason")
    }

    private fun reloadWebView(trigger: String) {
        if (!isAdded) return
        Log.i(
            "WebViewNet",
            "[Reload] trigger=$trigger currentUrl=${binding.webView.url} online=${WebViewNetworkMonitor.isOnline()}"
        )
        // The failure flag is cleared first so a restore event during this reload does not trigger
        // another one; loading is shown and the inner error panel hidden before the load starts.
        lastLoadFailed = false
        LoadingUtils.show(requireActivity(), false)
        netErrorRlBinding.llErrorInner.visibility = View.GONE
        webViewHandler.loadUrl(this)
        binding.webView.sendLoadCallback()
    }

    /**
     * 处理删除确认回调
     */
    fun onConfirmDelete() {
        // The timestamp is taken before posting, so the 500 ms re-entry window starts at the
        // user's choice.
        deleteSessionEndTime = System.currentTimeMillis()
        requireActivity().runOnUiThread {
            // Confirm sends {code:"1"} with an unquoted key to the stored H5 callback.
            val cb = deleteH5Callback + "({code:\"1\"})"
            binding.webView.evaluateJavascript(cb) { }
        }
    }

    /**
     * 处理删除取消回调
     */
    fun onCancelDelete() {
        deleteSessionEndTime = System.currentTimeMillis()
        requireActivity().runOnUiThread {
            val cb = deleteH5Callback + "({code:\"-1\"})"
            binding.webView.evaluateJavascript(cb) { }
        }
    }
    fun onCancelShare() {
        requireActivity().runOnUiThread {
            // Answers the callback saved by startShareSession with code "-1".
            val cb = shareH5Callback + "({code:\"-1\"})"
            binding.webView.evaluateJavascript(cb) { }
        }
    }

    fun setShareCallback(shareCallback: ShareCallback) {
        this.shareCallback = shareCallback
    }

    fun setDeleteCallback(deleteCallback: DeleteCallback) {
        this.deleteCallback = deleteCallback
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing a hidden fragment realigns plugins and rebinds upload handlers through
        // onBecomeVisible.
        if (!hidden && isAdded) {
            onBecomeVisible()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginStatusChanged(eventLoginStatusChanged:EventLoginStatusChanged) {
        // The handler is told about the user change on every event before the token logic runs.
        webViewHandler.userDataChanged()

        val token = SpUtil.getToken()
        val isTokenExist = token != null && token.isNotEmpty()

        // 首次进入无 token、现在有 token 时上传推送 ID
        if (!firstEnterIsHasToken && isTokenExist) {
            firstEnterIsHasToken = true
            uploadRegisterId()
        } else {
            firstEnterIsHasToken = false
        }
    }

    override fun onRequestPermissionsResultFragment(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Permission results are forwarded only to permissionHandler.
        permissionHandler.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        )

    }




    override fun onActivityResultFragment(requestCode: Int, resultCode: Int, data: Intent?) {
        // 图片上传 Handler 处理
        fileUploadHandler.onActivityResult(requestCode, resultCode, data)
        fileUploadByH5Handler.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 聊天事件
     *
     * @param openNewWeb
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun openNewChat(openNewWeb: OpenNewWeb) {
        // AGENT_PAGE ignores the URL part of the event, but the SecondWebActivity finish below
        // still applies.
        if (fragmentType != FragmentType.AGENT_PAGE){
            if (openNewWeb.url.isNullOrEmpty()) {
                val homeBaseUrl = webViewHandler.getHomeBaseUrl()
                val currentUrl = binding.webView.url ?: ""
                // Already on the effective home URL, a toast appears and nothing reloads, unless
                // barType is "4", which forces a reload of the home page.
                if (webViewHandler.isSameEffectiveHomeUrl(homeBaseUrl, currentUrl) && "4" != openNewWeb.barType) {
                    HcToast.showCenter(requireContext() as Activity, "当前已是最新会话")
                    return
                }
                webViewHandler.setWebViewUrl(homeBaseUrl)
                webViewHandler.loadUrl(requireContext())
            } else {
                LoadingUtils.show(requireContext(), false)
                webViewHandler.setWebViewUrl(openNewWeb.url)
                webViewHandler.loadUrl(requireContext())
            }
        }
        // When hosted in SecondWebActivity, the activity is finished after the event is handled.
        if (requireActivity() is SecondWebActivity){
            requireActivity().finish()
        }
    }

    fun tokenOutOfCallback() {
        EventBus.getDefault().post(EventTokenOutOf())
    }

    /**
     * 重新登录首页刷新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshHome(refreshHome: RefreshHome) {
        //如果 openNewWeb 不为空且不是首页地址，加载 openNewWeb 的地址
        val homeBaseUrl = webViewHandler.getHomeBaseUrl()
        // Stays on the fragment's own openNewWeb URL unless that equals the home base URL;
        // otherwise it loads home.
        if (openNewWeb != null && openNewWeb.url != homeBaseUrl) {
            webViewHandler.setWebViewUrl(openNewWeb.url)
        } else {
            webViewHandler.setWebViewUrl(homeBaseUrl)
        }
        webViewHandler.loadUrl(requireContext())
        // The delay is 0 ms after a token expiry and 500 ms for a jump-login request. If no token
        // exists by then, one-click login opens, EventTokenOutOf is posted and isNeedLogin is
        // cleared.
        if (isNeedLogin || refreshHome.isJumpLogin) {
            binding.webView.postDelayed({
                val token = SpUtil.getToken()
                if (token.isNullOrEmpty()) {
                    JumpFlutterUtils.openOneLogin()
                    tokenOutOfCallback()
                    isNeedLogin = false
                }
            }, if (isNeedLogin) 0 else 500)
        }
    }

}
