/*
 * Hosts a bridge web view and acts as the native side of its JavaScript calls. The page calls
 * methods on actionListener, which mostly switch to the UI thread and then hand off to a
 * permission check, handler, presenter or RecordService call. Replies go back by evaluating script
 * in the web view, either as callbackName('json') or through callJSMessage with an action name.
 * RecordService is bound only after the page calls initSdk, and its connection, bind, record and
 * sync callbacks come back to this activity. They are forwarded to the page using callback names
 * stored earlier in fields such as downLoadFileToPhoneByBluetooth and progressBack. initView uses
 * the OpenNewWeb extra to choose between the home page, which runs the version check and offline
 * sync, and a secondary page with a chosen title bar.
 */
package com.hc.intelli_easy.webview.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.annotation.RequiresApi
import androidx.core.view.isVisible

import cn.jpush.android.api.JPushInterface

import com.google.gson.Gson
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BaseActivity
import com.hc.intelli_easy.databinding.ActivityWebviewBinding
import com.hc.intelli_easy.event.EventLoginStatusChanged
import com.hc.intelli_easy.event.RefreshHome
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.VersionCheckResponse
import com.hc.intelli_easy.utils.DeviceUtil
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.GlideConfig
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.KeyBoardUtil2
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.utils.LuYinSdkInit
import com.hc.intelli_easy.utils.ShareVoiceUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UpdateDialog
import com.hc.intelli_easy.utils.VoiceDownloadUtil
import com.hc.intelli_easy.utils.mouthcamera.MouthDetectionHelper
import com.hc.intelli_easy.webview.bean.AudioUploadRequest
import com.hc.intelli_easy.webview.bean.BackBleData
import com.hc.intelli_easy.webview.bean.BluetoothDevice
import com.hc.intelli_easy.webview.bean.CurrentTask
import com.hc.intelli_easy.webview.bean.CurrentTaskBackCode
import com.hc.intelli_easy.webview.bean.CurrentTaskBackData
import com.hc.intelli_easy.webview.bean.DeviceInfoToJson
import com.hc.intelli_easy.webview.bean.DownloadAndShare
import com.hc.intelli_easy.webview.bean.FileInfoApp
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.bean.ShareLink
import com.hc.intelli_easy.webview.fragment.sidebar.DrawerFragment
import com.hc.intelli_easy.webview.global.WebPageListener
import com.hc.intelli_easy.webview.handleMessage.ActionListener
import com.hc.intelli_easy.webview.handler.DeviceScanner
import com.hc.intelli_easy.webview.handler.FileUploadHandler
import com.hc.intelli_easy.webview.handler.ImageHandler
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.handler.VoiceHandler
import com.hc.intelli_easy.webview.handler.WebViewHandler
import com.hc.intelli_easy.webview.inter.DrawerCallBack
import com.hc.intelli_easy.webview.offline.sync.OfflineConfigSync
import com.hc.intelli_easy.webview.service.RecordService
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.SyncStatus
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.model.response.FileInfo
import com.zalneto.utils.RecordManagerUtils
import com.zalneto.utils.model.CurrentTaskInfo
import com.zalneto.utils.model.SyncProgressInfo

import java.io.File
import kotlin.jvm.internal.Ref

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One object fills every role the collaborators call back into: presenter view, page listener,
 * file chooser, URL encoder and RecordService callback.
 */
class MyWebActivity : BaseActivity<ActivityWebviewBinding, WebViewContract.View, WebViewPresenter>(),
    WebViewContract.View,
    WebPageListener,
    MyBridgeWebView.ChooseFileCallback,
    WebViewHandler.WebViewUrlEncoder,
    RecordService.RecordServiceCallback {
    /**
     * WebViewPresenterFactory is passed as the lazy initializer, so the presenter is built on
     * first access, which may be the first click or initView call.
     */
    override val presenter: WebViewPresenter by lazy(WebViewPresenterFactory)
    /**
     * Like the other lateinit handlers below, this is assigned in initHandlers, which initView
     * calls; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var permissionHandler: PermissionHandler
    internal lateinit var imageHandler: ImageHandler
    internal lateinit var voiceHandler: VoiceHandler
    internal lateinit var fileUploadHandler: FileUploadHandler
    internal lateinit var webViewHandler: WebViewHandler
    /**
     * Null when the activity starts without the WEBVIEW_URL extra, and that case is treated as the
     * home entry throughout.
     */
    private var openNewWeb: OpenNewWeb? = null
    internal lateinit var deviceScanner: DeviceScanner
    /**
     * Set and cleared by serviceConnection; every call through recordService?. does nothing while
     * the service is not connected.
     */
    private var recordService: RecordService? = null
    /**
     * Guards unbindService in onDestroy, which may only run after a successful bind.
     */
    private var isServiceBound = false
    /**
     * Kept so onResume can forward the resume to an update dialog that is showing.
     */
    private var updateDialog: UpdateDialog? = null
    /**
     * JS callback name that sync results are sent to. It is set by both the Bluetooth download and
     * the Wi‑Fi connect paths, so the most recent request owns it.
     */
    private var downLoadFileToPhoneByBluetooth: String? = null

    /**
     * Becomes true once the page calls initSdk. It then changes onResume and onPause, enables SDK
     * cleanup in onDestroy and makes onServiceConnected initialize the SDK.
     */
    private var isInitLuYinSdk = false

    /**
     * True from connectWifiwithDevice until a sync finishes with COMPLETE or ERROR. A completion
     * while it is true sends an extra delayed code to the page.
     */
    private var isWifiUpload = false

    /** 标记首页启动广告是否已请求，保证只请求一次 */
    private var homeBootstrapAdRequested = false
    /**
     * Set by tokenOutOfDate and read and cleared only in onRefreshHome.
     */
    private var isNeedLogin = false
    /**
     * Action name used by onSyncProgressUpdate; each transfer type writes its own name. While it
     * is null, progress is not forwarded.
     */
    private var progressBack: String? = null
    /**
     * Remembered, as is the next field, so onConnectStateChanged can repeat the device info and
     * record state queries after a reconnect.
     */
    private var getRecordNoteDeviceInfo: String? = null
    private var getDeviceRecordState: String? = null

    /**
     * Callback name for scan results, stored before the Bluetooth permission check so
     * onDeviceFound can use it later.
     */
    private var searchDeviceByBluetooth: String? = null
    /**
     * Records whether a token existed at the last check, so onLoginStatusChanged can spot a change
     * from no token to a token.
     */
    private var firstEnterIsHasToken = false
    private var drawerFragment: DrawerFragment? = null

    /**
     * Derived from openNewWeb being null; startOfflineSyncThenAds returns at once unless this is
     * true.
     */
    private var isHomeEntry = false
    /**
     * Set to true by onBindSuccess and overwritten by onBindStateChanged, so it follows whichever
     * of the two reported last.
     */
    internal var stateBind: Boolean = false


    /**
     * Installs a new DrawerFragment into drawerContainer and routes its close request back to
     * closeDrawer. replace plus commit is applied asynchronously, so the fragment is not attached
     * when this returns.
     */
    private fun initDrawerLayout() {
        drawerFragment = DrawerFragment()
        drawerFragment?.setDrawerCallback(object : DrawerCallBack {
            override fun closeDrawer() = this@MyWebActivity.closeDrawer()
        })
        supportFragmentManager.beginTransaction()
            .replace(R.id.drawerContainer, drawerFragment!!)
            .commit()
    }

    /**
     * Builds every helper around the same binding.webView. webViewHandler comes first because
     * initWebView registers actionListener and this activity as listeners before any handler is
     * used.
     */
    private fun initHandlers() {
        webViewHandler = WebViewHandler(this,binding.webView)
        webViewHandler.initWebView(actionListener, this, this)
        permissionHandler = PermissionHandler(this)
        // FileUploadHandler is referenced as an object rather than constructed, so bind attaches
        // this activity and web view to that single instance.
        fileUploadHandler = FileUploadHandler.apply {
            bind(this@MyWebActivity, binding.webView)
        }
        voiceHandler = VoiceHandler(this, binding.webView).apply { init() }
        imageHandler = ImageHandler(this, binding.webView)
        // Of the scanner callbacks, only onDeviceFound and onBindSuccess do any work; the others
        // either post empty runnables or have empty bodies.
        deviceScanner = DeviceScanner().apply {
            this.callback = object : DeviceScanner.DeviceScannerCallback {
                override fun onScanStarted() {
                    runOnUiThread { }
                }

                override fun onScanStopped() {
                    runOnUiThread { }
                }

                override fun onDeviceFound(devices: List<BleDevice>) {
                    runOnUiThread {
                        // Builds callbackName('json'), for example cb('<BluetoothDevice json>')
                        // when searchDeviceByBluetooth is "cb". The JSON is wrapped in single
                        // quotes, so the page receives it as a string and must parse it itself.
                        val json = searchDeviceByBluetooth + "('" + Gson().toJson(
                            BluetoothDevice(devices)
                        ) + "')"
                        Log.e("AAAAAAAAAAAAAA", "onDeviceFound: ==$json")
                        binding.webView.evaluateJavascript(json) {}
                    }
                }

                /**
                 * 过滤后的设备结果
                 */
                override fun onDeviceFiltered(devices: List<BleDevice>) {

                }

                override fun onDeviceStatusChanged(deviceSn: String, status: String) {
                    runOnUiThread { }
                }

                override fun onBindSuccess(
                    deviceSn: String,
                    userId: String,
                    deviceIp: String,
                    port: String
                ) {
                    runOnUiThread {

                        // Marks the device as bound; onBindStateChanged can overwrite this later.
                        stateBind = true
                    }
                }

                override fun onBindError(deviceSn: String, errorCode: Int, errorMessage: String) {
                    runOnUiThread { }
                }
            }
        }
    }

    /**
     * Initialized during construction, before initView runs, so it is ready when initHandlers
     * passes it to initWebView. permissionHandler and the other handlers are read only when a
     * method is called, after they have been assigned.
     */
    private val actionListener = object : ActionListener {
        // The camera launch is wrapped in an action object and handed to the permission check
        // together with the callback name.
        override fun openCamera(callbackName: String) {
            permissionHandler.checkCameraPermission(
                OpenCameraAction(
                    this@MyWebActivity, callbackName
                )
            )
        }

        override fun openAlbum(callbackName: String) = permissionHandler.checkGalleryPermission(
            OpenAlbumAction(
                this@MyWebActivity, callbackName
            )
        )

        // token and portal are not used here. The flags are set first, and the SDK itself is
        // started in onServiceConnected, because that method checks isInitLuYinSdk.
        // BIND_AUTO_CREATE creates the service if it is not already running.
        override fun initSdk(token: String?, portal: String?) {
            runOnUiThread {
                isInitLuYinSdk = true
                LuYinSdkInit.isSdkInit = true
                val intent = Intent(this@MyWebActivity, RecordService::class.java)
                bindService(intent, serviceConnection, BIND_AUTO_CREATE)
            }
        }


        override fun getNavigationMode(callbackName: String?) {
            runOnUiThread {
                // Whatever the helper returns is put into the text and wrapped in quotes, so the
                // page receives a string such as nav({"isFullScreen": "true"}) rather than a JSON
                // boolean.
                val json =
                    "$callbackName({\"isFullScreen\": \"" + DeviceUtil.isGestureNavigationEnabled(
                        this@MyWebActivity
                    ) + "\"})"
                binding.webView.evaluateJavascript(json) {}
            }
        }

        override fun userSendCommandToDevice(callbackName: String?, state: String?) {

        }

        override fun userNeedPayment(callbackName: String?, paymentInfo: String?) = Unit

        override fun searchDeviceByBluetooth(jsonCallBackName: String?, params: String?) {
            runOnUiThread {
                // The callback name must be stored before the permission check, because found
                // devices arrive later through onDeviceFound; params is ignored.
                searchDeviceByBluetooth = jsonCallBackName
                permissionHandler.checkBluetoothPermission(SearchDeviceAction(this@MyWebActivity))
            }
        }

        override fun stopSearchDeviceByBluetooth(jsonCallBackName: String?, params: String?) {
            runOnUiThread {
                deviceScanner.stopScanning()
            }
        }

        override fun connectBluetoothDevice(
            jsonCallBackName: String?,
            sn: String,
            name: String,
            token: String,
            forceUnbind: String
        ) {
            runOnUiThread {
                // Only the exact string "1" forces an unbind; "0", an empty string or any other
                // value gives false.
                val force = forceUnbind == "1"
                deviceScanner.bindDevice(
                    sn, token, force,
                    ConnectBluetoothDeviceSuccess(
                        jsonCallBackName, sn, name, this@MyWebActivity
                    ),
                    ConnectBluetoothDeviceResult(
                        jsonCallBackName, name, this@MyWebActivity
                    )
                )
            }
        }

        override fun connectWifiwithDevice(jsonCallBackName: String?, params: String?) {
            runOnUiThread {
                // Order matters here. The code "2" reply goes to the previously stored callback
                // name before that name is replaced by jsonCallBackName for the new Wi‑Fi
                // transfer.
                val json =
                    downLoadFileToPhoneByBluetooth + "('" + Gson().toJson(CurrentTaskBackCode("2")) + "')"
                binding.webView.evaluateJavascript(json) {}
                Log.e("AAAAAAAAAAAAAA", "connectWifiwithDevice2222: $json")
                downLoadFileToPhoneByBluetooth = jsonCallBackName
                // The flag and the progress action name are set even when recordService is null,
                // in which case no sync starts.
                isWifiUpload = true
                progressBack = "_callback_file_transfer_to_phone_by_wifi_progress"
                recordService?.startWifiSyncService(
                    ConnectWifiWithDeviceSuccess(
                        jsonCallBackName, this@MyWebActivity
                    ),
                    ConnectWifiWithDeviceFailure(
                        jsonCallBackName, this@MyWebActivity
                    )
                )
            }
        }

        override fun disconnectWifiwithDevice(jsonCallBackName: String?, params: String?) {
        }

        override fun disconnectBluetoothDevice(
            jsonCallBackName: String?,
            deviceName: String?
        ) {
            runOnUiThread {
                // The BackBleData("0") reply is built up front. The ObjectRef lets the success and
                // result objects share one holder for it, and the page receives json straight
                // away, before unbind reports back.
                val json = "$jsonCallBackName('" + Gson().toJson(BackBleData("0"))+ "')"
                val disconnectBack = Ref.ObjectRef<String?>().apply { element = json }
                RecordManagerUtils.unbind(DisconnectBluetoothDeviceSuccess(disconnectBack, jsonCallBackName,this@MyWebActivity),DisconnectBluetoothDeviceResult(disconnectBack, jsonCallBackName),1)
                binding.webView.evaluateJavascript(json) {}
            }
        }

        override fun dismissNativeLoading() {
            runOnUiThread {
                binding.webView.dismissNativeLoading()
            }
        }

        override fun getAudiosFromPhone(jsonCallBackName: String?, params: String?) {

        }

        override fun getAudiosFromDevice(jsonCallBackName: String?) {
            runOnUiThread {
                // The device file list is fetched asynchronously, and each outcome object carries
                // the callback name so it can answer the page.
                RecordManagerUtils.getRecordFileList(
                    GetAudiosFromDeviceSuccess(jsonCallBackName,this@MyWebActivity) ,
                    GetAudiosFromDeviceError(jsonCallBackName,this@MyWebActivity)
                )
            }
        }

        override fun getAudioStreamFromPhone(jsonCallBackName: String?, params: String?) {

        }

        override fun onActionCallBack(jsonCallBackName: String?) {
            runOnUiThread {
                // The string is run as script exactly as received; null does nothing.
                jsonCallBackName?.let { binding.webView.evaluateJavascript(it) {} }
            }

        }

        override fun startPushService(callbackName: String) {
            runOnUiThread {
                permissionHandler.checkoutNotification(StartPushServiceCallback(callbackName, this@MyWebActivity))
            }
        }

        override fun startVoiceInput(callbackName: String?) =
            permissionHandler.checkRecordAudioPermission(
                StartVoiceInputAction(this@MyWebActivity, callbackName)
            )

        override fun endVoiceInput(callbackName: String?) = voiceHandler.endVoiceInput(callbackName)


        override fun shareLink(data: ShareLink) {
            runOnUiThread {
                try {
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "text/plain"
                        val shareTxt = data.url
                        putExtra(Intent.EXTRA_TITLE, data.title)
                        // The title goes into EXTRA_TITLE and the text and URL are joined by a
                        // newline, for example text "Hi" and url "u" give "Hi\nu". Any exception
                        // while building or starting the chooser is swallowed, and the page gets
                        // no reply either way.
                        putExtra(Intent.EXTRA_TEXT, data.text + "\n" + shareTxt)
                    }
                    startActivity(
                        Intent.createChooser(sendIntent, getString(R.string.share_to))
                    )
                } catch (_: Exception) {
                }
            }
        }

        override fun openTongueCapture(callbackName: String?) {
            runOnUiThread {
                MouthDetectionHelper.startMouthDetection(
                    this@MyWebActivity, TongueCaptureCallback(this@MyWebActivity, callbackName)
                )
            }
        }

        override fun saveBase64Image(callbackName: String?, imageData: String?) =
            permissionHandler.checkStoragePermission(
                SaveBase64ImageAction(
                    this@MyWebActivity, imageData, callbackName
                )
            )

        override fun showNativeDialog(type: String?) {
            runOnUiThread {
                // type is ignored. Without stored user data no dialog is shown; open is true only
                // when isMember is exactly "1", and the BooleanRef passes that value to the VIP
                // action.
                SpUtil.getUserData()?.let { userData ->
                    val open = "1" == userData.isMember
                    DialogUtils.showJifenBuzuDialog(
                        this@MyWebActivity, open,
                        ShowNativeDialogOpenChatAction(this@MyWebActivity),
                        ShowNativeDialogVipAction(Ref.BooleanRef().apply { element = open })
                    )
                }
            }
        }

        override fun tokenOutOfDate() {
            runOnUiThread {
                // Only records the state; one-click login is launched on the next RefreshHome
                // event.
                isNeedLogin = true
            }
        }


        override fun goBack() {
            runOnUiThread {
                // The SDK flag is cleared before finishing.
                LuYinSdkInit.isSdkInit = false
                finish()
            }
        }

        override fun upFileToServe(callBackName: String?, data: AudioUploadRequest) {
            runOnUiThread {
                val externalStorageDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The path comes from the session id alone: sessionId 42 gives
                // Downloads/record_files/42.mp3. Whether the file exists is not checked here.
                val recordFilesDir = File(externalStorageDir, "record_files")
                val audioFile = File(recordFilesDir, "${data.sessionId}.mp3")
                val audioFilePath = audioFile.absolutePath
                Log.e("AAAAAAAAAAAAAA", "upFileToServe: audioFilePath=$audioFilePath")
                presenter.uploadAudio(
                    audioFilePath, data, UploadFileCallback(
                        callBackName,
                        data,
                        this@MyWebActivity
                    )
                )
            }
        }

        override fun startRecordOrContinue(callbackName: String?, type: String) {
            runOnUiThread {
                // Only the exact type "start" starts a recording; any other value resumes one.
                // callbackName is not used, and results are handled by the action objects.
                if ("start" == type) {
                    recordService?.startRecord(StartRecordNoOpAction,StartRecordErrorAction(this@MyWebActivity))
                } else {
                    recordService?.resumeRecord(ContinueRecordSuccessAction(this@MyWebActivity),ContinueRecordErrorAction(this@MyWebActivity))
                }

            }
        }

        override fun stopRecordOrPause(callbackName: String?, type: String) {
            runOnUiThread {
                // Only the exact type "stop" stops; any other value pauses. Nothing happens while
                // the service is not bound.
                if ("stop" == type) {
                    recordService?.stopRecord(StopRecordAction(this@MyWebActivity),StopRecordFallbackAction(this@MyWebActivity))
                } else {
                    recordService?.pauseRecord( PauseRecordSuccessAction(this@MyWebActivity),PauseRecordErrorAction(this@MyWebActivity))
                }
            }
        }

        override fun getRecordNoteDeviceInfo(jsonCallBackName: String?, deviceName: String?) {
            runOnUiThread {
                getRecordNoteDeviceInfo = jsonCallBackName
                // Because of ?. the !! runs only when the service is connected; at that point
                // jsonCallBackName must be non-null or a NullPointerException is thrown.
                recordService?.getDeviceInfo(jsonCallBackName!!)
            }
        }

        override fun unbindBluetoothDevice(jsonCallBackName: String?, clear: Int) {
            runOnUiThread {
                recordService?.let {
                    // clear is passed through unchanged, and the callback name goes into both
                    // outcome objects.
                    it.unbindDevice(clear, UnbindBluetoothAction(jsonCallBackName,this@MyWebActivity),UnbindBluetoothFailedAction(jsonCallBackName,this@MyWebActivity))
                }
            }
        }

        override fun getDeviceRecordState(jsonCallBackName: String?, deviceId: String?) {
            runOnUiThread {
                // Remembered, like the device info callback, so the query is repeated on
                // reconnect; the same non-null rule applies to jsonCallBackName.
                getDeviceRecordState = jsonCallBackName
                recordService?.getRecordState(jsonCallBackName!!)
            }
        }

        override fun downLoadFileToPhoneByWifi(jsonCallBackName: String?, params: String?) {

        }
        override fun downLoadFileToPhoneByWifiCancel(jsonCallBackName: String?, params: String?) {
            runOnUiThread {
                // Both outcome objects do nothing, so the page gets no reply to a cancel.
                recordService?.cancelSync(DownloadCancelSuccessNoOp,DownloadCancelErrorNoOp)
            }
        }

        override fun downLoadFileToPhoneByBluetooth(
            jsonCallBackName: String,
            fileData: List<FileInfoApp>
        ) {
            runOnUiThread {
                downLoadFileToPhoneByBluetooth = jsonCallBackName
                progressBack = "_callback_file_transfer_to_phone_by_bluetooth_progress"
                recordService?.let { service ->
                    val fileInfoList = fileData.map { FileInfo(it.sessionId, it.fileSize) }
                    service.startBluetoothSyncService(fileInfoList,jsonCallBackName)
                }
                // Clearing the flag means a Bluetooth completion sends only the code "0" reply,
                // with no delayed follow-up.
                isWifiUpload = false

            }
        }
        override fun downLoadFileToPhoneByBluetoothCancel(jsonCallBackName: String?, params: String?) {
        }

        override fun downloadAndShare(callbackName: String?, data: DownloadAndShare) {
            // Unlike most actions this is not wrapped in runOnUiThread; it passes the id and url
            // to ShareVoiceUtils, and the callback object carries the page callback name.
            ShareVoiceUtils.downloadAndShare(this@MyWebActivity, data.id, data.url, DownloadAndShareCallback(callbackName,this@MyWebActivity))
        }

        override fun cancelDownLoad(id: String?) {
            runOnUiThread {
                // A null id cancels every download; a non-null id cancels only that one.
                id?.let { VoiceDownloadUtil.cancelDownload(it) } ?: VoiceDownloadUtil.cancelAllDownloads()
            }
        }

        override fun syncWebTitle(title: String?) {
            runOnUiThread {
                title?.let {
                    // A null title leaves the current title text unchanged.
                    binding.bigTitleTv.text = title
                }
            }
        }

        override fun controlTopHeight(status: Int) {
            runOnUiThread {
                // status is used directly as a View visibility value, so the page must send
                // VISIBLE (0), INVISIBLE (4) or GONE (8).
                binding.placeholderView.visibility = status
            }
        }

        override fun cancelVoiceInput(callbackName: String) = voiceHandler.cancelVoiceInput(callbackName)

    }
    private val serviceConnection = object : ServiceConnection {
        // The binder is cast to RecordServiceBinder, and this activity is registered as its
        // callback before isServiceBound is set. The SDK starts only if initSdk has already set
        // isInitLuYinSdk.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            recordService = (binder as RecordService.RecordServiceBinder).getService()
            recordService?.setCallback(this@MyWebActivity)
            isServiceBound = true
            Log.e("AAAAAAAAAAAAA", "Service connected")
            if (isInitLuYinSdk){
                recordService?.initSdk(this@MyWebActivity)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the reference turns every later recordService?. call into a no-op until the
            // service reconnects.
            recordService = null
            isServiceBound = false
            Log.e("AAAAAAAAAAAAA", "Service disconnected")
        }

    }

    /** 判断是否已登录（有 token），无则拉起一键登录 */
    private fun isCanJumpPage(): Boolean = if (SpUtil.getToken().isNullOrEmpty()) {
        // The loading indicator is shown before one-click login is launched; returning false tells
        // each caller to skip its navigation.
        LoadingUtils.show(this@MyWebActivity, false)
        JumpFlutterUtils.openOneLogin()
        false
    } else true

    /**
     * Can be reached from the checkVersion callback, from the update dialog callback or directly.
     * Repeated calls are allowed because the ad request below runs at most once.
     */
    private fun startOfflineSyncThenAds() {
        if (!isHomeEntry) return
        // 仅 API 30+ 执行 OfflineConfigSync；低于 30 跳过，直接请求广告
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Log.i("MyWebActivity", "[离线流程] SDK<30，跳过 OfflineConfigSync，直接冷启动广告")
            requestBootstrapHomeAdOnce()
            return
        }
        Log.i("MyWebActivity", "[离线流程] 首帧后挂载 OfflineConfigSync（结束后弹广告）")
        // Posting to the root view delays the work until after layout. The finishing and destroyed
        // check covers the activity closing before the post runs.
        binding.root.post {
            if (isFinishing || isDestroyed) return@post
            OfflineConfigSync.startAfterFirstFrame(
                this@MyWebActivity,
                LoadUrlAction(this@MyWebActivity),
                PreferOnlineHomeAndLoad(this@MyWebActivity),
                RequestBootstrapHomeAd(this@MyWebActivity)
            )
        }
    }

    /**
     * Setting the flag first makes every later call return straight away, so several triggers from
     * the sync and dialog paths act only once.
     */
    internal fun requestBootstrapHomeAdOnce() {
        if (homeBootstrapAdRequested) return
        homeBootstrapAdRequested = true

    }


    /**
     * Shows one of the title bar layouts. A null openNewWeb (the home page) uses the same layout
     * as barType "1", and any unknown barType hides all the bars. This is called again from
     * onResume and pageFinish, so it restores bars that an error state hid.
     */
    private fun setOpenNewWeb() {
        if (openNewWeb == null) {
            binding.webviewRlBack.isVisible = false
            binding.newTitleLayout.isVisible = true
            binding.yijianRl.isVisible = true
            binding.newTitleTvLayoutS.isVisible = false
            return
        }
        when (openNewWeb?.barType) {
            "1" -> {
                binding.webviewRlBack.isVisible = false
                binding.newTitleLayout.isVisible = true
                binding.yijianRl.isVisible = true
                binding.newTitleTvLayoutS.isVisible = false
            }

            "2" -> {
                binding.yijianRl.isVisible = false
                binding.newTitleTvLayoutS.isVisible = true
                binding.newTitleLayout.isVisible = true
                binding.bigTitleTv.text = openNewWeb?.title
                binding.subTitleTv.text = openNewWeb?.subtitle?: getString(R.string.ai_generated_content)
            }

            "3" -> {
                binding.webviewRlBack.isVisible = true
                binding.newTitleLayout.isVisible = false
                binding.webViewTitle.text = openNewWeb?.title
                binding.newTitleTvLayoutS.isVisible = false
            }

            else -> {
                binding.webviewRlBack.isVisible = false
                binding.newTitleLayout.isVisible = false
                binding.yijianRl.isVisible = false
                binding.newTitleTvLayoutS.isVisible = false
            }
        }
    }

    private fun setTitleAndBack() {
        binding.webviewRlBack.setOnClickListener {
            finish()
        }
        setOpenNewWeb()
    }

    /**
     * Loading is delegated to webViewHandler, which holds the home URL or the URL set in initView.
     */
    override fun initData() = webViewHandler.loadUrl(this@MyWebActivity)


    @RequiresApi(Build.VERSION_CODES.O)
    override fun initView() {
        // The loading dialog's function argument finishes the activity.
        LoadingUtils.show(this@MyWebActivity, false, false, null, {
            finish()
        })
        // Keyboard resizing is set up one second after start rather than immediately.
        binding.webView.postDelayed({
            KeyBoardUtil2().init(this@MyWebActivity).resizeScreenEnable(true)
        }, 1000L)
        if (SpUtil.getBoolean("user_agreement_agreed", false)){
            //注册flutter监听只有在隐私协议同意后在进行注册
            JumpFlutterUtils.registerFlutterEventListeners(this@MyWebActivity)
        }
        // Null when launched by openNewChat or onRefreshHome, because they put no WEBVIEW_URL
        // extra, so those restarts are always home entries.
        openNewWeb = intent.getParcelableExtra(WEBVIEW_URL)
        // Defaults to true. openNewChat passes false so a restarted home page skips the version
        // check.
        val isCanUpload =
            intent.getBooleanExtra("isCanUpload", true)
        setTitleAndBack()
        isHomeEntry = openNewWeb == null
        initDrawerLayout()
        // Must run before any listener or call below that uses webViewHandler, such as
        // setIsHomePage or the reload button.
        initHandlers()
        GlideConfig.initGlide(this@MyWebActivity)
        // Registers for the @Subscribe methods below; onDestroy unregisters.
        EventBus.getDefault().register(this@MyWebActivity)
        firstEnterIsHasToken = !SpUtil.getToken().isNullOrEmpty()
        binding.tvReload.setOnClickListener {
            LoadingUtils.show(this@MyWebActivity, false)
            binding.llErrorInner.isVisible = false
            webViewHandler.loadUrl(this@MyWebActivity)
            // The reload path hides the inner error view and loads again; the outer rlError stays
            // visible until pageFinish succeeds.
            binding.webView.sendLoadCallback()
        }
        binding.leftRl.setOnClickListener {
            if (isCanJumpPage()){
                openDrawer()
            }
        }
        binding.newChatRl.setOnClickListener {
            // The stored session id is cleared before the login check inside openNewChat, so it is
            // cleared even when the user is not logged in.
            SpUtil.putString("last_top_session_id", "")
            openNewChat()
        }
        binding.yijianRl.setOnClickListener {
            if (isCanJumpPage()) {
                presenter.getAuthorizeCode(OpenNewWebAction(this@MyWebActivity))
            }
        }
        binding.jifenRl.setOnClickListener {
            if (isCanJumpPage()) {
                JumpFlutterUtils.jumpFlutterPage("/points")
            }
        }
        binding.msgIconRl.setOnClickListener {
            if (isCanJumpPage()) {
                JumpFlutterUtils.jumpFlutterPage("/notification")
            }
        }
        // For the home entry, the badge is reset and then either the version check or offline sync
        // starts. For a secondary page, its URL is set, and that URL must not be null because of
        // !!.
        if (openNewWeb == null) {
            JPushInterface.setBadgeNumber(GlobalContext.getContext(), 0)
            if (isCanUpload) {
                presenter.checkVersion({
                    startOfflineSyncThenAds()
                })
            } else {
                startOfflineSyncThenAds()
            }
            webViewHandler.setIsHomePage(true)
            LuYinSdkInit.isSdkInit = false
        } else {
            webViewHandler.setWebViewUrl(openNewWeb?.url!!)
        }
        // Passes the handler's pending-load state on to the web view widget.
        binding.webView.setIsHasWaitLoad(webViewHandler.isHasWaitLoad())

    }

    /**
     * Also tells the fragment to open and hides the soft keyboard so it does not cover the drawer.
     */
    fun openDrawer() {
        binding.drawerLayout.openDrawer(Gravity.LEFT)
        drawerFragment?.openDrawer()
        binding.webView.hideInput()
    }

    /**
     * If the web view already shows the same effective home URL, nothing reloads; a toast appears
     * unless the call only closes the drawer. Otherwise the activity restarts in a new, cleared
     * task with no OpenNewWeb, which makes the new instance a home entry that skips the version
     * check.
     */
    fun openNewChat(isJustCloseDrawer: Boolean = false) {
        if (isCanJumpPage()) {
            val homeBase = webViewHandler.getHomeBaseUrl()
            val currentUrl = binding.webView.url.orEmpty()
            Log.e("AAAAAAAAAAAAABBBB", "$homeBase       $currentUrl")
            if (webViewHandler.isSameEffectiveHomeUrl(homeBase, currentUrl)) {
                if (!isJustCloseDrawer){
                    HcToast.showCenter(this@MyWebActivity,getString(R.string.latest_session))
                }
            } else {
                val myIntent = Intent(this@MyWebActivity, MyWebActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("isCanUpload", false)
                }
                startActivity(myIntent)
                finish()
            }
        }

    }

    companion object {
        private const val WEBVIEW_URL = "WEBVIEW_URL"

        @JvmStatic
        fun navigateToWebViewActivity(context: Context, url: OpenNewWeb) {
            val intent = Intent(context, MyWebActivity::class.java).apply {
                putExtra(WEBVIEW_URL, url)
            }
            context.startActivity(intent)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning false lets the web view load every URL itself.
        return false
    }

    override fun pageStart(view: WebView?, url: String?) = Unit

    /**
     * Any pending loading dialog is dismissed first. An error shows the inner error view and hides
     * the title bar, while success restores the bar through setOpenNewWeb and hides rlError.
     */
    override fun pageFinish(view: WebView?, url: String?, isError: Boolean) {
        LoadingUtils.dismiss()
        if (isError) {
            binding.llErrorInner.isVisible = true
            binding.newTitleLayout.isVisible = false
        } else {
            setOpenNewWeb()
            binding.rlError.isVisible = false
        }
    }

    override fun pageProgress(view: WebView?, newProgress: Int) = Unit

    override fun pageTitle(view: WebView?, url: String?) = Unit

    /**
     * Unlike an error reported through pageFinish, this also shows the outer rlError container.
     */
    override fun pageError() {
        LoadingUtils.dismiss()
        binding.rlError.isVisible = true
        binding.llErrorInner.isVisible = true
        binding.newTitleLayout.isVisible = false
    }

    override fun finishLoading() {
        LoadingUtils.dismiss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to PermissionHandler, which runs the action objects it was given.
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * SDK-related cleanup runs only if initSdk was called, and unbindService runs only while
     * bound. Each guard matches the step that set it up.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this@MyWebActivity)
        webViewHandler.onDestroy()
        LuYinSdkInit.isSdkInit = false
        voiceHandler.release()
        if (isInitLuYinSdk) {
            deviceScanner.stopScanning()
            RecordManager.clear()
        }
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    /**
     * updateType 3 shows nothing and does not start offline sync from here. Type 1 shows a dialog
     * with no callback, and any other type shows a dialog whose callback starts offline sync and
     * ads.
     */
    override fun checkVersionResponse(versionCheckResponse: VersionCheckResponse) {
        if (versionCheckResponse.updateType == 3) return
        updateDialog = if (versionCheckResponse.updateType == 1) {
            UpdateDialog(this@MyWebActivity, versionCheckResponse)
        } else {
            UpdateDialog(this@MyWebActivity, versionCheckResponse, {
                startOfflineSyncThenAds()
            })
        }.apply {
            show(versionCheckResponse)
        }
    }

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results are passed on so FileUploadHandler can finish a pending file chooser.
        fileUploadHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun encodeUrl(url: String): String {
        return presenter.encodeUrl(url)
    }

    override fun chooseFile(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // The web view's file chooser request is handed to FileUploadHandler along with this
        // activity and the web view.
        fileUploadHandler.chooseFile(filePathCallback, fileChooserParams,  this@MyWebActivity, binding.webView)
    }

    /**
     * On reconnect, the device info and record state queries are repeated for any callback names
     * remembered earlier. The state is then sent to the page on the UI thread: true becomes "0"
     * and false becomes "1".
     */
    override fun onConnectStateChanged(isConnected: Boolean) {
        if (isConnected){
            getRecordNoteDeviceInfo?.let {
                recordService?.getDeviceInfo(it)
            }
            getDeviceRecordState?.let {
                recordService?.getRecordState(it)
            }
        }
        runOnUiThread {
            val json = "javascript:callJSMessage({\"data\":{\"action\":\"_callback_device_connection_state_change\",\"parameters\":{\"state\":\"${if (isConnected) "0" else "1"}\"}}})"
            binding.webView.evaluateJavascript(json) {}
            Log.e("MyWebActivity", "onConnectStateChanged: $json")
        }
    }

    override fun onBindStateChanged(isBound: Boolean) {
        stateBind = isBound
        Log.e("MyWebActivity", "onBindStateChanged: $isBound")
    }

    override fun onRecordStateChanged(type: String, sessionId: Int,startTime: Int?) {
        Log.e("AAAAAAAAAAAAAA", "========================$type==$sessionId==$startTime")
        // Only "stop" and "start" are forwarded, both with code "0". On stop, startTime fills the
        // fileSize field, so a null startTime is sent as the text "null".
        if (type == "stop"){
            startStopPause("stop","0",sessionId.toString(),startTime.toString())
        }else if (type == "start"){
            startStopPause("start","0",sessionId.toString())
        }
    }

    override fun onDeviceInfoReceived(jsonCallBackName: String, deviceInfo: DeviceInfoToJson) {
        // Produces callbackName('deviceInfo json'), with the JSON in single quotes like the other
        // callback replies.
        val json = "$jsonCallBackName" + "('" + Gson().toJson(deviceInfo) + "')"
        binding.webView.evaluateJavascript(json) {}
    }

    override fun onSyncProgressUpdate(progress: SyncProgressInfo) {
        runOnUiThread {
            // With no progress action stored, updates are dropped. Every number is quoted, for
            // example totalFiles 3, completedFiles 1 and percentage 33 arrive as "3", "1" and
            // "33".
            progressBack?:return@runOnUiThread
            val json = "javascript:callJSMessage({" +
                    "\"data\":{" +
                    "\"action\":\"$progressBack\"," +
                    "\"parameters\":{" +
                    "\"data\":{" +
                    "\"totalFiles\":\"${progress.totalFiles}\"," +
                    "\"completedFiles\":\"${progress.completedFiles}\"," +
                    "\"percentage\":\"${progress.percentage}\"," +
                    "\"speed\":\"${progress.speed}\"" +
                    "}" +
                    "}" +
                    "}" +
                    "})"
            Log.e("${"AAAAAAAAA"}", "syncFileCallback==: $json")
            binding.webView.evaluateJavascript(json) {}
        }
    }

    override fun onSyncComplete(
        syncStatus: SyncStatus,
        totalFiles: String,
        completedFiles: String,
        failedFiles: String,
        currentTaskInfo: CurrentTaskInfo
    ) {
        Log.e("${"AAAAAAAAA"}", "totalFiles: $totalFiles, completedFiles: $completedFiles, failedFiles: $failedFiles, currentTaskInfo: $currentTaskInfo  ===$syncStatus")

        runOnUiThread {
            // Copies the SDK task info into the page's CurrentTask shape and wraps it with the
            // file counts, which stay as strings.
            val fileInfo = CurrentTask(
                sessionId = currentTaskInfo.sessionId,
                fileSize = currentTaskInfo.fileSize,
                startTime = currentTaskInfo.startTime,
                name = currentTaskInfo.name,
                duration = currentTaskInfo.duration,
                md5 = currentTaskInfo.md5,
            )

            val fileInfoApp = CurrentTaskBackData(
                totalFiles, completedFiles, failedFiles, fileInfo
            )

            // COMPLETE replies with code "0" and ERROR with code "1", each carrying the task data;
            // any other status sends nothing. Both outcomes clear isWifiUpload.
            if (syncStatus == SyncStatus.COMPLETE){

                val json = downLoadFileToPhoneByBluetooth+"('" + Gson().toJson(CurrentTaskBackCode("0",fileInfoApp))+ "')"
                binding.webView.evaluateJavascript(json) {}

                if (isWifiUpload){
                    // The callback name is taken now, so the "4" goes to the transfer that just
                    // completed even if another one starts within that second.
                    val completedCallBack = downLoadFileToPhoneByBluetooth
                    binding.webView.postDelayed({
                        val json = completedCallBack+"('" + Gson().toJson(CurrentTaskBackCode("4"))+ "')"
                        binding.webView.evaluateJavascript(json) {}
                    }, 1000L)
                }
                Log.e("AAAAAAAAAAAAAA", "onSyncComplete  COMPLETE: $json")
                isWifiUpload = false
            }else if(syncStatus == SyncStatus.ERROR){
                isWifiUpload = false
                val json = downLoadFileToPhoneByBluetooth+"('" + Gson().toJson(CurrentTaskBackCode("1",fileInfoApp))+ "')"
                Log.e("AAAAAAAAAAAAAA", "onSyncComplete  ERROR: $json")
                binding.webView.evaluateJavascript(json) {}
            }

        }
    }

    override fun onRecordDataReceived(data: ByteArray) {
        // NO_WRAP keeps the Base64 text on a single line, so it fits inside the quoted JS string
        // literal below. Encoding happens before the post to the UI thread.
        val recordData = Base64.encodeToString(
            data, Base64.NO_WRAP
        )
        runOnUiThread {
            val json = "javascript:callJSMessage({\"data\":{\"action\":\"_callback_get_audio_stream_from_device\",\"parameters\":{\"data\":\"$recordData\"}}})"
            binding.webView.evaluateJavascript(json) {}
        }

    }

    override fun onRecordStateReceived(callBackName: String, status: String) {
        // Produces callBackName({"recordState": "status"}) as a plain object literal, not a quoted
        // string.
        val json = "$callBackName({\"recordState\": \"$status\"})"
        binding.webView.evaluateJavascript(json) {}
    }

    /**
     * Only a change from no token to a token uploads the push id; any other event clears the flag.
     * For example, starting with a token, a first event clears the flag and a second event with
     * the token uploads again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginStatusChanged(message: EventLoginStatusChanged) {
        webViewHandler.userDataChanged()
        val isHasToken = !SpUtil.getToken().isNullOrEmpty()
        if (!firstEnterIsHasToken && isHasToken) {
            firstEnterIsHasToken = true
            uploadRegisterId()
        } else {
            firstEnterIsHasToken = false
        }
    }

    /**
     * An empty or null registration id is skipped. This also runs on every onResume, so the id may
     * be sent many times.
     */
    internal fun uploadRegisterId() {
        Log.e(
            "AAAAAAAAAAAAAA", "uploadRegisterId: ${JPushInterface.getRegistrationID(this)}"
        )
        if (!TextUtils.isEmpty(JPushInterface.getRegistrationID(this))) {
            presenter.updatePushId(JPushInterface.getRegistrationID(this))
        }
    }

    /**
     * While this screen has started the SDK, the web view is not resumed. Instead the device reconnects if the
     * SDK is ready and disconnected, and any exception from that is swallowed.
     */
    override fun onResume() {
        super.onResume()
        if (!isInitLuYinSdk){
            webViewHandler.onResume()
        }else {
            try {
                recordService?.let {
                    if (it.isSdkInitialized()  && !DeviceConnector.isConnected()) {
                        // SDK 已初始化但设备未连接时重新连接
                        RecordManagerUtils.connectDevice()
                    }
                }
            }catch (e: Exception){

            }
        }
        // These steps run on every resume, whichever SDK branch ran above.
        updateDialog?.onResume()
        uploadRegisterId()
        checkUnreadMessages()
        setOpenNewWeb()
    }

    override fun onPause() {
        super.onPause()
        // Matches onResume: the web view is paused and resumed only while the SDK has not been
        // started.
        if (!isInitLuYinSdk){
            webViewHandler.onPause()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshHome(messageX: RefreshHome) {

        // Restarts as a home entry in a new, cleared task. Login is launched after finish if a
        // token expired earlier or the event asks for it, and the expiry flag is then cleared.
        val intent = Intent(this@MyWebActivity, MyWebActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
        if (isNeedLogin || messageX.isJumpLogin){
            JumpFlutterUtils.openOneLogin()
            isNeedLogin = false
        }

    }

    private fun checkUnreadMessages() {
        // The red dot shows only for a positive unread count and is hidden on error.
        presenter.getMessagePageList(
            { unread ->
                if (unread > 0) {
                    binding.msgRedDot.isVisible = true
                } else {
                    binding.msgRedDot.isVisible = false
                }
            },
            {
                binding.msgRedDot.isVisible = false
            }
        )
    }

    fun closeDrawer() {
        binding.drawerLayout.closeDrawer(Gravity.LEFT)
    }

    fun startStopPause(type: String?, code: String?, sessionId: String? = "", fileSize: String? = "") {
        Log.e("AAAAAAAAAAAAAA", "startStopPause:== $downLoadFileToPhoneByBluetooth")
        // Sends the _callback_device_command action with every field quoted; for example ("start",
        // "0", "12") gives code "0", command "start", sessionId "12" and fileSize "".
        val s =
            "javascript:callJSMessage({\"data\":{\"action\":\"_callback_device_command\",\"parameters\":{\"code\":\"$code\",\"command\":\"$type\",\"sessionId\":\"$sessionId\",\"fileSize\":\"$fileSize\"}}})"
        Log.e("AAAAAAAAAAAAAA", "startStopPause: $s")
        binding.webView.evaluateJavascript(s) {}
    }

}
