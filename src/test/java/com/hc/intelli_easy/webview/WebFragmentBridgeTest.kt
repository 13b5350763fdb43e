/*
 * Drives the home web bridge the way a page would. Each test opens SecondWebActivity through
 * open(), which finds the WebFragment's web view inside the TitleAndSidebarFragment. send() hands
 * a JSON message to the JsCallNativeImpFragment registered on that view as AndroidBridge. Answers
 * come back as JavaScript that the bridge evaluates on the same view, so answerOf() polls the main
 * looper until the named callback appears, and payload() unescapes its single-quoted argument into
 * JSON. The activity controller and any local HttpServer are kept in fields so tearDown can
 * destroy and stop them after every test.
 */
package com.hc.intelli_easy.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImpFragment
import com.hc.intelli_easy.webview.plugin.builtin.DemoPlugin
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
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

/** The home bridge (JsCallNativeImpFragment on a WebFragment in SecondWebActivity), sent as a page sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebFragmentBridgeTest {
    /**
     * Set by open(). It stays null when a test never opens the activity, which is why tearDown
     * uses a safe call.
     */
    private var controller: ActivityController<SecondWebActivity>? = null
    /**
     * Only the download tests start a server. It binds port 0 on loopback, so the system picks a
     * free port, which the tests read back through address.port.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        controller?.destroy()
        // stop(0) closes the server without waiting for exchanges still in progress.
        server?.stop(0)
    }

    private fun open(): MyBridgeWebView {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        NetUrlManager.initNetworkConfig()
        val intent = Intent(app, SecondWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/h5/chat", title = "t", barType = "2"))
        // setup() takes the activity through create, start and resume. The controller is saved so
        // tearDown can destroy it.
        val activity = Robolectric.buildActivity(SecondWebActivity::class.java, intent).setup().also { controller = it }.get()
        // Idling runs whatever the setup posted to the main looper before the fragments are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless there is exactly one TitleAndSidebarFragment.
        val host = activity.supportFragmentManager.fragments.single { it is TitleAndSidebarFragment }
        // The web fragment is a child of that host under the tag web_fragment. Its binding's
        // webView is the view whose AndroidBridge interface send() looks up.
        return (host.childFragmentManager.findFragmentByTag("web_fragment") as WebFragment).binding.webView
    }

    /**
     * Calls handleMessage directly on the object registered as AndroidBridge. A message that is
     * not JSON throws out of this call, as the last test shows.
     */
    private fun send(webView: MyBridgeWebView, message: String) =
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImpFragment).handleMessage(message)

    /**
     * Polls for up to 10 seconds, idling the main looper each round, until the last evaluated
     * script calls the callback and passes done. The default done accepts the first such script.
     * On timeout it returns the last script, or an empty string, so the caller's parse fails
     * rather than this wait.
     */
    private fun answerOf(webView: MyBridgeWebView, callback: String, done: (String) -> Boolean = { true }): String {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // Only the last script is visible, so done lets a caller skip intermediate answers, as
            // the download test does until the status is 1 or -1.
            if (js != null && js.startsWith("$callback(") && done(js)) return js
            // The short sleep lets background threads make progress between looper idles.
            Thread.sleep(5)
        }
        return shadowOf(webView).lastEvaluatedJavascript.orEmpty()
    }

    /**
     * Takes the text between the first (' and the last '), then drops each backslash and keeps the
     * character after it. For example, onInfo('{\"a\":1}') becomes {"a":1}. The result must be a
     * JSON object.
     */
    private fun payload(answer: String): JsonObject =
        JsonParser.parseString(Regex("""\\(.)""").replace(answer.substringAfter("('").substringBeforeLast("')")) { it.groupValues[1] }).asJsonObject

    @Test
    fun getAppInfoReachesItsControllerAndAnswersThePageWithTheAppsVersion() {
        val webView = open()
        // callbackName chooses which page function the answer calls; the parameters are empty.
        send(webView, """{"data":{"action":"getAppInfo","callbackName":"onInfo","parameters":{}}}""")
        val info = payload(answerOf(webView, "onInfo"))
        assertEquals("", info["token"].asString)
        assertEquals("0", info["isYouthMode"].asString)
        assertEquals("2.4.0", info["appVer"].asString)
        // The same version has to appear both in the answer and as the suffix of the web view's
        // user agent.
        assertTrue(info.has("deviceId") && webView.settings.userAgentString.endsWith("appVersion/2.4.0"))
    }

    @Test
    fun getLocationAnswersWithTheLocationTheSystemHolds() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions are granted before opening, so this test covers the granted path. The
        // refused path is the next test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val webView = open()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Two different fixes in turn show that the answer follows the latest simulated location,
        // not the first one.
        for ((lat, lng) in listOf(31.23 to 121.47, 39.9 to 116.4)) {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
            // The callback name carries the latitude, so each round waits for its own answer:
            // onLoc31.23, then onLoc39.9.
            send(webView, """{"data":{"action":"getLocation","callbackName":"onLoc$lat","parameters":{}}}""")
            val data = payload(answerOf(webView, "onLoc$lat"))["data"].asJsonObject
            // Compared as text, so the answer has to carry the values as given, for example
            // 31.23,121.47.
            assertEquals("$lat,$lng", data["latitude"].asString + "," + data["longitude"].asString)
        }
    }

    @Test
    fun getLocationRefusedAnswersWithThePermissionTip() {
        val app = RuntimeEnvironment.getApplication()
        // The host's part: the system binds the bridge service that the manifest declares, and shows its activity.
        val bind = Intent("${app.packageName}.andpermission.bridge").setPackage(app.packageName)
        // single() requires exactly one service in the package to answer the bridge action. Its
        // class name is then loaded by reflection.
        val declared = app.packageManager.queryIntentServices(bind, 0).single().serviceInfo
        val service = Robolectric.buildService(Class.forName(declared.name) as Class<Service>, bind).create().get()
        // Registers the built service's binder so that a bindService call with this intent reaches
        // it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, ComponentName(app, declared.name), service.onBind(bind))
        // No location permission is granted in this test, so the request must go through the
        // bridge activity.
        val webView = open()
        send(webView, """{"data":{"action":"getLocation","callbackName":"onLoc","parameters":{}}}""")
        var request: Intent? = null
        // Polls up to 400 rounds of 5 ms for the activity the bridge starts. Once it is found, the
        // remaining rounds do nothing.
        repeat(400) { if (request == null) { shadowOf(Looper.getMainLooper()).idle(); request = shadowOf(app).nextStartedActivity; Thread.sleep(5) } }
        // The started intent names the activity class, and the activity is built with that same
        // intent.
        val bridge = Robolectric.buildActivity(Class.forName(request!!.component!!.className) as Class<Activity>, request).setup().get()
        val asked = shadowOf(bridge).lastRequestedPermission
        // Every requested permission is answered as denied, under the request code the activity
        // asked with.
        bridge.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // A tip that has been built but is not yet showing is ignored; the loop waits for one
            // that shows.
            val tip = ShadowDialog.getLatestDialog() as? AlertDialog
            if (tip?.isShowing == true) {
                // The message must be the location permission string from the unit_webview
                // module's resources.
                assertEquals(app.getString(com.hc.unit_webview.R.string.location_permission_toast), shadowOf(tip).message.toString())
                tip.dismiss()
                // Returning passes the test. Falling out of the loop reaches the throw below.
                return
            }
            Thread.sleep(5)
        }
        throw AssertionError("no permission tip")
    }

    @Test
    fun downloadVideoGoesToItsPluginWhichSavesTheFileAndAnswers() {
        // Serves 20 000 bytes from /v.mp4, with values that wrap from 0 through 255 and repeat.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v.mp4") { ex ->
                val body = ByteArray(20_000) { it.toByte() }
                // The full length is sent up front, before the body is written.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val webView = open()
        val url = "http://127.0.0.1:${server!!.address.port}/v.mp4"
        send(webView, """{"data":{"action":"downloadVideo","callbackName":"onVideo","parameters":{"url":"$url"}}}""")
        // Intermediate answers are skipped until the status is 1 or -1. Either one ends the wait,
        // and the assertion then tells them apart.
        val status = payload(answerOf(webView, "onVideo") { it.contains("\"status\":\"1\"") || it.contains("\"status\":\"-1\"") })
        assertEquals("1", status["status"].asString)
        // videoPath names the saved file, which must hold every byte the server sent.
        assertEquals(20_000L, File(status["videoPath"].asString).length())
    }

    @Test
    fun aRefusedCameraForChooseImageIsToldToThePage() {
        val webView = open()
        send(webView, """{"data":{"action":"chooseImage","callbackName":"onPic","parameters":{"type":"2","upload":"1"}}}""")
        // The denial is delivered straight to the activity under PermissionHandler's camera
        // request code, with no system dialog involved.
        controller!!.get().onRequestPermissionsResult(PermissionHandler.REQUEST_CAMERA_PERMISSION,
            arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The page receives the camera-refused text in the message field.
        assertEquals("相机权限 被拒绝", payload(answerOf(webView, "onPic"))["message"].asString)
    }

    @Test
    fun aFailedVideoDownloadAnswersFailureAndClosesItsLoading() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers 404 with no body (a length of -1).
            createContext("/") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        val webView = open()
        // The latest dialog is recorded before the call, so the loading dialog can be told apart
        // from any earlier one.
        val before = ShadowDialog.getLatestDialog()
        send(webView, """{"data":{"action":"downloadVideo","callbackName":"onVideo","parameters":{"url":"http://127.0.0.1:${server!!.address.port}/v.mp4"}}}""")
        // One idle lets the loading dialog show before it is captured.
        shadowOf(Looper.getMainLooper()).idle()
        val loading = ShadowDialog.getLatestDialog()
        assertNotSame(before, loading)
        assertEquals("-1", payload(answerOf(webView, "onVideo") { it.contains("\"status\":\"-1\"") })["status"].asString)
        // The loading dialog must be closed by the time the failure answer has been sent.
        assertFalse(loading.isShowing)
    }

    @Test
    fun thePageCarriesTheDemoPluginsBridgeWhichAnswersItsInfo() {
        // The plugin's interface sits on the same view under DemoBridge. getPluginInfo is called
        // directly and returns JSON.
        val demo = shadowOf(open()).getJavascriptInterface("DemoBridge") as DemoPlugin.DemoJsInterface
        // Joins pluginId and version with a space.
        assertEquals("demo_plugin 1.0.0", JsonParser.parseString(demo.getPluginInfo()).asJsonObject.let { it["pluginId"].asString + " " + it["version"].asString })
    }

    @Test
    fun anUnknownActionAnswersNothingAndAMalformedMessageThrows() {
        val webView = open()
        // Captured before sending, so an unchanged value shows that no script was evaluated for
        // the unknown action.
        val before = shadowOf(webView).lastEvaluatedJavascript
        send(webView, """{"data":{"action":"noSuchAction","callbackName":"onX","parameters":{}}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, shadowOf(webView).lastEvaluatedJavascript)
        // Text that is not JSON throws JsonSyntaxException out of handleMessage itself.
        assertThrows(JsonSyntaxException::class.java) { send(webView, "{not json") }
    }
}
