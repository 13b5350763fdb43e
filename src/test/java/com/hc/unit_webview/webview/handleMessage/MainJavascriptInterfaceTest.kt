/*
 * Sends base bridge actions to the module's MainJavascriptInterface, registered as AndroidBridge
 * on a UnifyWebView inside UnifyWebViewActivity, and reads the answer that is evaluated on the
 * same view. open() builds the activity for a third-party URL and keeps each controller for
 * teardown, and send() wraps action, callback name and parameters into the message shape a page
 * uses. The request tests call a local HttpServer whose /api context echoes the method, raw query,
 * body and Content-Type back as JSON, so each test can see what the bridge actually sent.
 * answerOf() and payload() wait for the callback and unpack it.
 */
package com.hc.unit_webview.webview.handleMessage

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.hc.unit_webview.R
import com.hc.unit_webview.ui.UnifyWebView
import com.hc.unit_webview.ui.UnifyWebViewActivity
import com.hc.unit_webview.util.GlobalConfig
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The base bridge actions, sent as a page sends them to the module's own dispatcher, answer that page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainJavascriptInterfaceTest {
    /**
     * A list because one test opens a second activity through the bridge. All of them are
     * destroyed after each test.
     */
    private val controllers = mutableListOf<ActivityController<UnifyWebViewActivity>>()
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        server?.stop(0)
        // Only the timeout test sets the application, so it is reset here to keep it from carrying
        // into later tests.
        GlobalConfig.setApplication(null)
    }

    private fun open(url: String): UnifyWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), UnifyWebViewActivity::class.java)
            .putExtra("thirdPartyURL", true).putExtra("url", url)
        // Each call adds its controller to the list, so tearDown destroys every activity the test
        // built.
        return Robolectric.buildActivity(UnifyWebViewActivity::class.java, intent).setup().also { controllers += it }.get()
    }

    /**
     * Fails with a ClassCastException if the AndroidBridge object is not a
     * MainJavascriptInterface.
     */
    private fun bridge(webView: UnifyWebView) = shadowOf(webView).getJavascriptInterface("AndroidBridge") as MainJavascriptInterface

    /**
     * parameters is spliced in raw, so callers pass JSON text such as {} or an object literal.
     * action and callback are placed inside quotes.
     */
    private fun send(webView: UnifyWebView, action: String, callback: String, parameters: String) =
        bridge(webView).handleMessage("""{"data":{"action":"$action","callbackName":"$callback","parameters":$parameters}}""")

    /** Waits (the request runs on an io thread) until the page's callback has run. */
    private fun answerOf(webView: UnifyWebView, callback: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        // The loop ends once the last evaluated script calls the callback or 10 seconds pass. On
        // timeout, whatever script ran last is returned.
        while (shadowOf(webView).lastEvaluatedJavascript?.startsWith("$callback(") != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /** The JSON that callback('...') hands the page (unescaped as a JS string). */
    private fun payload(answer: String): JsonObject {
        // For example, onGet('{\"a\":1}') yields {\"a\":1} before unescaping.
        val text = answer.substringAfter("('").substringBeforeLast("')")
        // Each backslash is removed and the character after it kept, which turns the JS string
        // escapes back into plain JSON.
        return JsonParser.parseString(Regex("""\\(.)""").replace(text) { it.groupValues[1] }).asJsonObject
    }

    private fun serve(status: Int): String {
        // Binds port 0 on loopback so a free port is chosen, and returns that port's /api URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api") { ex ->
                val sent = ex.requestBody.readBytes().decodeToString()
                // Values are echoed into the body as they arrived, so a form body reads back as
                // a=1 and a GET query as q=a%20b.
                val body = """{"method":"${ex.requestMethod}","query":"${ex.requestURI.rawQuery}","sent":"$sent","type":"${ex.requestHeaders.getFirst("Content-Type")}"}""".toByteArray()
                // The httpserver Headers class normalises a name to an initial capital with the
                // rest in lower case, so this header goes out as X-server, which is the spelling
                // the GET test reads.
                ex.responseHeaders.add("X-Server", "local")
                // The status is whatever the test asked for, so error codes still carry this JSON
                // body.
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        return "http://127.0.0.1:${server!!.address.port}/api"
    }

    @Test
    fun baseActionAnswersOnlyThePageThatAsked() {
        val activity = open("https://example.com/")
        // A second web view in the same activity. The bridge is looked up on it, so its answer
        // must reach this view and not activity.webView.
        val other = UnifyWebView(activity, null)
        activity.addViewToPlaceLayout(other)
        // Compared after the answer, to show that the activity's main view received no script.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript

        send(other, "getDeviceInfo", "onDevice", "{}")

        val answer = payload(answerOf(other, "onDevice"))
        assertEquals("1", answer["result"].asString)
        // deviceModel must equal the Build.MODEL that the test environment reports.
        assertEquals(Build.MODEL, answer["data"].asJsonObject["deviceModel"].asString)
        assertEquals(before, shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun openThirdPartyUrlOpensUnifyWebViewActivityOnThatUrl() {
        val activity = open("https://example.com/")

        send(activity.webView, "openThirdPartyURL", "onOpen", """{"url":"https://example.org/page"}""")

        // The answer is checked by its raw start, which must have result 1 as its first field.
        assertTrue(answerOf(activity.webView, "onOpen").startsWith("onOpen('{\"result\":\"1\""))
        // The started intent is captured rather than run, then built into a real activity below.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(UnifyWebViewActivity::class.java.name, started.component!!.className)
        val opened = Robolectric.buildActivity(UnifyWebViewActivity::class.java, started).setup().also { controllers += it }.get()
        // The new activity has to load exactly the URL that the page passed.
        assertEquals("https://example.org/page", shadowOf(opened.webView).lastLoadedUrl)
    }

    @Test
    fun requestGetAnswersWithTheServersStatusAndBody() {
        val url = serve(200)
        val activity = open("https://example.com/")

        // For a GET, the body string ends up as the URL query, which the server echoes raw as
        // q=a%20b.
        send(activity.webView, "request", "onGet", """{"url":"$url","method":"GET","headers":{},"body":"q=a%20b"}""")

        val answer = payload(answerOf(activity.webView, "onGet"))["data"].asJsonObject
        assertEquals(200, answer["status"].asInt)
        // Response headers come back as an object keyed by header name.
        assertEquals("local", answer["headers"].asJsonObject["X-server"].asString)
        assertEquals("GET q=a%20b", answer["data"].asJsonObject.let { it["method"].asString + " " + it["query"].asString })
    }

    @Test
    fun requestPostFormSendsFieldsAndAnswersAnErrorStatusWithItsBody() {
        val url = serve(400)
        val activity = open("https://example.com/")
        val form = "application/x-www-form-urlencoded;charset=UTF-8"

        // The body is a JSON object. With the form Content-Type, it must be sent encoded as a=1.
        send(activity.webView, "request", "onPost", """{"url":"$url","method":"POST","headers":{"Content-Type":"$form"},"body":{"a":"1"}}""")

        val answer = payload(answerOf(activity.webView, "onPost"))["data"].asJsonObject
        // A 400 is still answered with its status and the echoed body.
        assertEquals(400, answer["status"].asInt)
        assertEquals("a=1", answer["data"].asJsonObject["sent"].asString)
        // startsWith allows whatever follows the media type, such as a charset, to vary.
        assertTrue(answer["data"].asJsonObject["type"].asString.startsWith("application/x-www-form-urlencoded"))
    }

    @Test
    fun requestAnswersAnErrorStatusWhoseBodyIsNotJson() {
        // Any path answers 502 with an HTML body, so the status has to be reported even though the
        // body is not JSON.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = "<html>Bad Gateway</html>".toByteArray()
                ex.sendResponseHeaders(502, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val activity = open("https://example.com/")

        send(activity.webView, "request", "onBad", """{"url":"http://127.0.0.1:${server!!.address.port}/","method":"GET","headers":{}}""")

        // Only the status is checked, because this body is not JSON.
        assertEquals(502, payload(answerOf(activity.webView, "onBad"))["data"].asJsonObject["status"].asInt)
    }

    @Test
    fun requestThatCannotConnectShowsTheTimeoutTipAndAnswersFailure() {
        val app = RuntimeEnvironment.getApplication()
        // Set for this test only; tearDown resets it.
        GlobalConfig.setApplication(app)
        // Opens a socket on a free port and closes it at once, leaving a port with nothing
        // listening, so the request cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        val activity = open("https://example.com/")

        send(activity.webView, "request", "onFail", """{"url":"http://127.0.0.1:$port/","method":"GET","headers":{}}""")

        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for any toast to appear.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(app.getString(R.string.net_error_timeout_tip), ShadowToast.getTextOfLatestToast())
        // The page receives result 2 here, unlike the 1 in the successful answers above.
        assertEquals("2", payload(answerOf(activity.webView, "onFail"))["result"].asString)
    }

    @Test
    fun malformedMessageFailsBeforeAnyAction() {
        val activity = open("https://example.com/")
        val before = shadowOf(activity.webView).lastEvaluatedJavascript

        // The truncated message must throw, and the unchanged last script below confirms that
        // nothing was evaluated.
        assertThrows(JsonSyntaxException::class.java) { bridge(activity.webView).handleMessage("{\"data\":") }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
