/*
 * Opens SecondWebActivity, whose TitleAndSidebarFragment hosts a WebFragment, and feeds that
 * WebView's JsCallNativeImpFragment the messages a page would send. answerOf reads the answer from
 * the WebView's last evaluated script. It idles the main looper and polls in real time for up to
 * 10 s, because some jobs finish on other threads. The tests then check overlays, dialogs, started
 * intents, toasts, the chrome client's prompt storage, and a local HttpServer that receives a log
 * upload. tearDown closes the latest activity and stops any server.
 */
package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.JsPromptResult
import android.widget.TextView
import com.hc.intelli_easy.AppStart
import com.hc.intelli_easy.R
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.utils.WeChatShareManager
import com.hc.intelli_easy.utils.mouthcamera.MouthCameraActivity
import com.hc.intelli_easy.utils.mouthcamera.MouthCheckResult
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImpFragment
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.hc.intelli_easy.wxapi.WXEntryActivity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The home page's share, delete, image, tongue-capture, storage and log jobs, sent as a page sends them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareBridgeJobsTest {
    /**
     * Overwritten by each open, so a test that opens two pages must destroy the earlier one
     * itself.
     */
    private var controller: ActivityController<SecondWebActivity>? = null
    private var server: HttpServer? = null
    /**
     * Set by open; overlay looks up its views in this fragment.
     */
    private lateinit var host: TitleAndSidebarFragment

    @After
    fun tearDown() {
        // Through pause and stop: the capture test's process lifecycle counts this activity.
        controller?.close()
        // Stops at once, without waiting for open exchanges.
        server?.stop(0)
    }

    private fun open(): MyBridgeWebView {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        val intent = Intent(app, SecondWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/h5/chat", title = "t", barType = "2"))
        val activity = Robolectric.buildActivity(SecondWebActivity::class.java, intent).setup().also { controller = it }.get()
        // Runs the queued work, including fragment transactions, before the fragments are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // single throws unless exactly one TitleAndSidebarFragment is attached.
        host = activity.supportFragmentManager.fragments.single { it is TitleAndSidebarFragment } as TitleAndSidebarFragment
        return (host.childFragmentManager.findFragmentByTag("web_fragment") as WebFragment).binding.webView
    }

    /**
     * Unlike a send that pumps the looper, this only delivers the message; callers idle the looper
     * or rely on answerOf.
     */
    private fun send(webView: MyBridgeWebView, action: String, callback: String, parameters: String = "{}") =
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImpFragment)
            .handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")

    /**
     * Only the latest script is visible, so a later script can hide an earlier answer. On timeout
     * the last script is returned (or "") so the failed assertion shows what actually arrived.
     */
    private fun answerOf(webView: MyBridgeWebView, callback: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js != null && js.startsWith("$callback(")) return js
            Thread.sleep(5)
        }
        return shadowOf(webView).lastEvaluatedJavascript.orEmpty()
    }

    private companion object {
        /**
         * Base64 PNG data, sent both behind a data: URL prefix and bare.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
    }

    /**
     * The share and delete overlays are part of the host fragment's view, not the WebFragment's.
     */
    private fun overlay(id: Int): View = host.requireView().findViewById(id)

    @Test
    fun startShareSessionShowsTheOverlayAndItsCancelAnswersMinusOne() {
        val webView = open()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        send(webView, "startShareSession", "onShare", """{"platforms":["wx_friend","copy"],"supportSelectAllAndPoster":"1"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val shareView = overlay(R.id.shareView)
        assertEquals(View.VISIBLE, shareView.visibility)
        // Clicking shareTitleTv cancels; the answer uses an unquoted key, as in a JavaScript
        // object literal.
        shareView.findViewById<TextView>(R.id.shareTitleTv).performClick()
        assertEquals("onShare({code:\"-1\"})", answerOf(webView, "onShare"))
    }

    @Test
    fun startDeleteMessageShowsTheOverlayAndItsCancelAnswersMinusOne() {
        val webView = open()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        send(webView, "startDeleteMessage", "onDelete")
        // Sent with an empty callback name, to enable deletion before the overlay is checked.
        send(webView, "updateDeleteMessageStatus", "", """{"enable":"1"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val deleteView = overlay(R.id.deleteView)
        assertEquals(View.VISIBLE, deleteView.visibility)
        // The delete overlay reuses the shareTitleTv id for its cancel.
        deleteView.findViewById<TextView>(R.id.shareTitleTv).performClick()
        assertEquals("onDelete({code:\"-1\"})", answerOf(webView, "onDelete"))
        assertEquals(View.GONE, deleteView.visibility)
    }

    @Test
    fun shareLinkOrImageToOtherOpensTheSystemShareSheet() {
        val webView = open()
        send(webView, "shareLinkOrImage", "onShared",
            """{"shareInfo":{"type":"link","platforms":"other","title":"T","text":"hi","url":"https://x/y"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The class-typed getParcelableExtra overload, added in API 33.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Only the text and the url, joined by a newline; the title does not appear in EXTRA_TEXT.
        assertEquals("hi\nhttps://x/y", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** WeChat's answer to a share, sent from WeChat to the app's wxapi.WXEntryActivity over the SDK's message channel. */
    private fun weChatAnswers(errCode: Int): WXEntryActivity {
        val app = RuntimeEnvironment.getApplication()
        // The response bundle is built by the SDK's own Resp.toBundle, plus the token key the
        // channel carries.
        val resp = Bundle().apply {
            SendMessageToWX.Resp().also { it.errCode = errCode }.toBundle(this)
            putString("wx_token_key", "com.tencent.mm.openapi.token")
        }
        // Sends from a context of the WeChat package and targets this app; the activity that
        // starts as a result is then built from the shadow.
        MMessageActV2.send(app.createPackageContext("com.tencent.mm", 0),
            MMessageActV2.Args().apply { targetPkgName = app.packageName; content = "weixin://sendresp"; bundle = resp })
        return Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun shareLinkOrImageToWeChatAnswersOnlyItsOwnCallbackAndWeChatsAnswerScreenCloses() {
        val app = RuntimeEnvironment.getApplication()
        // WeChat is installed: its package carries the signature that the WeChat SDK checks.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(signature)) })
        // Initialised after the package is installed, so the SDK sees WeChat present.
        WeChatShareManager.getInstance().init(app)
        val earlier = open()
        val earlierPage = controller!!
        // The earlier page's share has its own callback; WeChat's answers later must not reach
        // onOther.
        send(earlier, "shareLinkOrImage", "onOther", """{"shareInfo":{"type":"link","platforms":"other","url":"https://x/y"}}""")
        // The second open replaces controller and host, and this page is the one sharing to
        // WeChat.
        val webView = open()
        val toWeChat = """{"shareInfo":{"type":"link","platforms":"wx_friend","title":"T","url":"https://x/y"}}"""
        send(webView, "shareLinkOrImage", "onWx", toWeChat)
        // ERR_OK makes WXEntryActivity finish and answers onWx with code '1'.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_OK).isFinishing)
        assertEquals("onWx({'code':'1'})", answerOf(webView, "onWx"))
        assertFalse(shadowOf(earlier).lastEvaluatedJavascript.orEmpty().startsWith("onOther("))
        send(webView, "shareLinkOrImage", "onCancelled", toWeChat)
        // ERR_USER_CANCEL answers -1 to the newest callback, onCancelled.
        assertTrue(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL).isFinishing)
        assertEquals("onCancelled({'code':'-1'})", answerOf(webView, "onCancelled"))
        // Destroyed here, because tearDown closes only the latest controller.
        earlierPage.destroy()
    }

    @Test
    fun saveBase64ImageSavesToTheGalleryAndAnswers() {
        val webView = open()
        send(webView, "saveBase64Image", "onSaved", """{"data":"data:image/png;base64,$PNG"}""")
        // A code 1 answer with the message text shown.
        assertEquals("onSaved('{\"code\":\"1\",\"message\":\"保存成功\"}')", answerOf(webView, "onSaved"))
    }

    @Test
    fun showSharePosterOpensThePosterDialogWhoseCloseAnswersMinusOne() {
        val webView = open()
        // The image is bare Base64, without a data: prefix, and msg is empty.
        send(webView, "showSharePoster", "onPoster", """{"shareInfo":{"image":"$PNG","msg":""}}""")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ivCancel).performClick()
        assertEquals("onPoster('{\"code\":\"-1\"}')", answerOf(webView, "onPoster"))
    }

    @Test
    fun generalShareWithPlatformsOpensTheShareDialogWhoseCloseAnswersMinusOne() {
        val webView = open()
        send(webView, "generalShareWithPlatforms", "onGeneral", """{"platforms":["wx_friend"],"shareInfo":{"title":"T"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Dismissing the dialog directly also answers -1; the answer sits inside an escaped JSON
        // string, hence the backslashes.
        dialog.dismiss()
        assertTrue(answerOf(webView, "onGeneral").contains("\\\"code\\\":\\\"-1\\\""))
    }

    @Test
    fun openTongueCaptureOpensTheMouthCameraWhoseBackAnswersCancelled() {
        // The camera permission is granted before the job is sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val webView = open()
        send(webView, "openTongueCapture", "onTongue")
        val started = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(MouthCameraActivity::class.java.name, started.component!!.className)
        val camera = Robolectric.buildActivity(MouthCameraActivity::class.java, started).setup()
        try {
            camera.get().findViewById<View>(R.id.btnBack).performClick()
            // btnBack answers code 2 with the message shown.
            assertEquals("onTongue('{\"code\":\"2\",\"message\":\"用户取消拍摄\"}')", answerOf(webView, "onTongue"))
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the camera activity
            // running.
            camera.destroy()
        }
    }

    @Test
    fun openTongueCaptureCapturesAndShowsTheDetectionResult() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.installProviders(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val webView = open()
        send(webView, "openTongueCapture", "onTongue")
        val camera = Robolectric.buildActivity(MouthCameraActivity::class.java, shadowOf(controller!!.get()).nextStartedActivity).setup()
        try {
            // Confirms the dialog shown once the camera screen is up.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            camera.get().findViewById<View>(R.id.btnCapture).performClick()
            // Up to 400 rounds of idling and 10 ms sleeps, about 4 s. return@repeat only skips the
            // sleep, so the remaining rounds still idle the looper.
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (ShadowToast.getTextOfLatestToast() != null) return@repeat
                Thread.sleep(10)
            }
            // The captured image holds no face, so the NO_FACE message is shown as a toast.
            assertEquals(MouthCheckResult.NO_FACE.message, ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, camera.get().findViewById<View>(R.id.layoutLoading).visibility)
        } finally {
            // close goes through pause and stop, unlike destroy.
            camera.close()
        }
    }

    @Test
    fun storagePromptSetsAndGetsAValue() {
        val webView = open()
        val chrome = shadowOf(webView).webChromeClient!!
        // A no-op confirm action; only the stored result is read back.
        val result = JsPromptResult { }
        // true means the prompt was handled here.
        assertTrue(chrome.onJsPrompt(webView, "", "storage://setItem?key=k&value=v1", "", result))
        val got = JsPromptResult { }
        chrome.onJsPrompt(webView, "", "storage://getItem?key=k", "", got)
        // getStringResult returns the value the handler confirmed for key k.
        assertEquals("v1", got.getStringResult())
    }

    @Test
    fun upLogFileToServeUploadsTodaysLogWithTheToken() {
        var auth: String? = null
        var body = ""
        // Port 0 lets the system pick a free port. The body is decoded as ISO_8859_1, so every
        // byte maps to one character.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/log/upload") { ex ->
                auth = ex.requestHeaders.getFirst("Authorization")
                body = String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)
                // A length of -1 sends no response body.
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            start()
        }
        val webView = open()
        val app = RuntimeEnvironment.getApplication()
        // The same date string names the log file and is sent as logDate.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The log file sits at externalCacheDir/log/SmartVox/SmartVox_<date>.log.
        File(app.externalCacheDir, "log/SmartVox").apply { mkdirs() }.resolve("SmartVox_$today.log").writeText("line")
        val url = "http://127.0.0.1:${server!!.address.port}/log/upload"
        send(webView, "upLogFileToServe", "onLog",
            """{"requestUrl":"$url","requestHeader":{"token":"tk"},"requestBody":{"logDate":"$today"},"formDataName":"logs"}""")
        // The code is checked as the number 0, inside an escaped JSON string.
        assertTrue(answerOf(webView, "onLog").contains("\\\"code\\\":0"))
        // The token header sent as tk arrives as a Bearer Authorization header.
        assertEquals("Bearer tk", auth)
        // The multipart part takes its name from formDataName.
        assertTrue(body.contains("name=\"logs\""))
    }
}
