/*
 * Opens MyWebActivity on a local notes URL and sends bridge messages straight into the
 * JsCallNativeImp registered on its web view as AndroidBridge, the way page script would. Answers
 * come back as JavaScript evaluated on the web view, so answerOf polls the shadow's last evaluated
 * script until it starts with the expected callback name. Some tests call the WebChromeClient
 * directly for file choosers and permission requests. Others use throwaway local HTTP servers for
 * upload and download. open() must run first because it sets GlobalContext and NetworkConfig
 * before the activity reads them, and tearDown destroys whatever controller and server a test
 * left.
 */
package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.utils.LuYinSdkInit
import com.hc.intelli_easy.webview.activity.MyWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImp
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.hc.unit_webview.ui.UnifyWebViewActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The device page's bridge (JsCallNativeImp on MyWebActivity), sent as a page sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyWebActivityBridgeTest {
    /**
     * Both are nullable so that tearDown skips whatever a test never created.
     */
    private var controller: ActivityController<MyWebActivity>? = null
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        controller?.destroy()
        server?.stop(0)
    }

    private fun open(): MyBridgeWebView {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        val intent = Intent(app, MyWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/#/entry", title = "notes", barType = "3"))
        val activity = Robolectric.buildActivity(MyWebActivity::class.java, intent).setup().also { controller = it }.get()
        // One idle runs the setup work the activity posts before a test touches the web view.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.binding.webView
    }

    /**
     * Wraps the action in the data, action, callbackName and parameters envelope. parameters is
     * inserted raw, so it must be valid JSON text.
     */
    private fun send(webView: MyBridgeWebView, action: String, callback: String, parameters: String = "{}") =
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImp)
            .handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")

    /**
     * Polls for up to 10 s. On timeout it returns whatever script ran last, so the caller's
     * assertion shows it.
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

    @Test
    fun aPageThatStartedNoRecorderResumesItsWebViewWhileAnotherScreensRecorderFlagIsSet() {
        open()
        controller!!.pause()
        // The device page left by system back set the flag; its destroy, which clears it, comes after this resume.
        LuYinSdkInit.isSdkInit = true
        controller!!.resume()
        // The web view must not be marked as in the background after the resume.
        assertFalse(controller!!.get().webViewHandler.isEnterBackground())
    }

    @Test
    fun getNavigationModeAnswersThePage() {
        val webView = open()
        send(webView, "getNavigationMode", "onNav")
        // isFullScreen comes back as the string "false", not a boolean.
        assertEquals("onNav({\"isFullScreen\": \"false\"})", answerOf(webView, "onNav"))
    }

    @Test
    fun startPushServiceRunsItsCallbackClassWhenNotificationsAreAllowed() {
        // Granting POST_NOTIFICATIONS takes the allowed branch, which answers 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val webView = open()
        send(webView, "startPushService", "onPush")
        assertEquals("onPush(1)", answerOf(webView, "onPush"))
    }

    @Test
    fun upFileToServeUploadsTheSyncedRecordingAndAnswersWithItsCallbackClass() {
        var received = ""
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/upload") { ex ->
                received = ex.requestHeaders.getFirst("token") + " " + ex.requestBody.readBytes().decodeToString()
                val body = """{"code":200,"message":"ok"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // The recording lives in the public Downloads record_files folder, named after the session
        // id 42 that the request gives.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "record_files")
        dir.mkdirs()
        File(dir, "42.mp3").writeText("ID3-audio")
        val webView = open()
        val url = "http://127.0.0.1:${server!!.address.port}/upload"
        send(webView, "upFileToServe", "onUp", """{"sessionId":"42","requestUrl":"$url","requestHeader":{"token":"tk"},"requestBody":{"sessionId":"42"},"formDataName":"file"}""")
        // The answer wraps a JSON string in single quotes, with code "0" and the same session id.
        assertEquals("onUp('{\"code\":\"0\",\"sessionId\":\"42\"}')", answerOf(webView, "onUp"))
        // The header value, the file contents and the sessionId form field must all reach the
        // server.
        assertTrue(received.startsWith("tk ") && received.contains("ID3-audio") && received.contains("name=\"sessionId\""))
    }

    @Test
    fun anUnknownActionAnswersNothing() {
        val webView = open()
        // An unknown action evaluates no script, so the last evaluated script stays the same.
        val before = shadowOf(webView).lastEvaluatedJavascript
        send(webView, "noSuchAction", "onX")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun openThirdPartyURLOpensTheGenericWebViewOnThatUrl() {
        val webView = open()
        // The callback name is empty; the parameters carry only the URL to open.
        send(webView, "openThirdPartyURL", "", """{"url":"https://example.org/p"}""")
        val started = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(UnifyWebViewActivity::class.java.name, started.component!!.className)
        // Building the started activity from that intent shows that the URL reaches its web view.
        val third = Robolectric.buildActivity(UnifyWebViewActivity::class.java, started).setup()
        try {
            assertEquals("https://example.org/p", shadowOf(third.get().webView).lastLoadedUrl)
        } finally {
            third.destroy()
        }
    }

    @Test
    fun downLoadAndShareDownloadsTheAudioAnswersDoneAndOpensTheShareSheet() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/a.mp3") { ex ->
                val body = ByteArray(5_000) { it.toByte() }
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val webView = open()
        val url = "http://127.0.0.1:${server!!.address.port}/a.mp3"
        send(webView, "downLoadAndShare", "onAudio", """{"id":"a1","url":"$url"}""")
        val deadline = System.currentTimeMillis() + 10_000
        var js = ""
        // Unlike answerOf, this waits for code "0", so earlier onAudio answers do not end the
        // wait.
        while (System.currentTimeMillis() < deadline && !js.contains("\"code\":\"0\"")) {
            shadowOf(Looper.getMainLooper()).idle()
            js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            Thread.sleep(5)
        }
        assertTrue(js, js.startsWith("onAudio(") && js.contains("\"code\":\"0\"") && js.contains("\"currentSize\":\"5000\""))
        val chooser = shadowOf(controller!!.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent for sharing the downloaded file.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test
    fun aFileChooserAnsweredWithoutAFileGivesThePageNoFile() {
        val webView = open()
        val activity = controller!!.get()
        // A non-null starting value lets assertNull prove that the callback ran and received null.
        var chosen: Array<Uri>? = arrayOf(Uri.EMPTY)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            // Any activity intent does here; the test only needs a started activity to answer.
            override fun createIntent() = Intent(activity, UnifyWebViewActivity::class.java)
        }
        webView.webChromeClient!!.onShowFileChooser(webView, { chosen = it }, params)
        // RESULT_OK with an empty intent carries no file, so the page receives null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent())
        assertNull(chosen)
    }

    @Test
    fun aRefusedCameraIsToldToThePageThatAskedForIt() {
        val webView = open()
        // This asks for an image with type "2" and upload "1". The denied camera result below is
        // routed back to this request's callback.
        send(webView, "chooseImage", "onPic", """{"type":"2","upload":"1"}""")
        controller!!.get().onRequestPermissionsResult(PermissionHandler.REQUEST_CAMERA_PERMISSION,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The answer must carry the camera-denied message.
        assertTrue(answerOf(webView, "onPic").contains("相机权限 被拒绝"))
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheCameraOrMicrophoneTheyAskFor() {
        val webView = open()
        val answers = mutableListOf<String>()
        // The app's own origin is the scheme and host of the H5 home URL.
        val own = Uri.parse(NetworkConfig.getBaseH5Url()).let { "${it.scheme}://${it.authority}/" }
        for (origin in listOf(own, "file:///", "https://elsewhere.example/")) {
            webView.webChromeClient!!.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): Uri = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { answers += "grant $origin" }
                override fun deny() { answers += "deny $origin" }
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("grant $own", "grant file:///", "deny https://elsewhere.example/"), answers)
    }
}
