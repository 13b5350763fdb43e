/*
 * Checks how PushOpenActivity handles a notification payload given as JSON under key1, and that
 * the SensorsData SDK sends its launch and close events to the server from StubServer. For
 * isNative 1 the screen starts MainActivity and then SecondWebActivity with the routeParams URL,
 * and a new intent opens its own URL. For isNative 0 a Flutter container opens the route.
 * awaitAnalytics polls StubServer.analytics for an event name and fails with what arrived.
 */
package com.hc.intelli_easy

import android.content.Intent
import android.os.Looper
import android.view.View
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.splash.PushOpenActivity
import com.hc.intelli_easy.splash.SplashActivity
import com.hc.intelli_easy.utils.sensors.TrackEvent
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

/** Opening a push notification's target (a web page or a Flutter page), analytics events reaching the server. */
@RunWith(RobolectricTestRunner::class)
class PushAnalyticsJobsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("intelli_easy.server", StubServer.start())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()
    }

    @Test
    fun pushOpensMainThenTheWebPageOrTheFlutterPage() {
        // isNative 1 with routeParams url and barType names a web page as the target.
        val json = """{"route":"","isNative":"1","routeParams":{"url":"https://h5.example/h5/notice","barType":"2"}}"""
        val controller = Robolectric.buildActivity(PushOpenActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), PushOpenActivity::class.java).putExtra("key1", json)).setup()
        val started = shadowOf(controller.get())
        // nextStartedActivity hands back the latest first.
        val web = started.nextStartedActivity
        assertEquals(SecondWebActivity::class.java.name, web.component!!.className)
        assertEquals(MainActivity::class.java.name, started.nextStartedActivity.component!!.className)
        // The URL is searched for in the string form of every extra, so neither the key nor the
        // wrapping type is checked.
        assertTrue(web.extras!!.keySet().any { web.extras!!.get(it).toString().contains("https://h5.example/h5/notice") })
        // A second push tapped while this screen is open opens its own page, not the first one's.
        controller.newIntent(Intent(RuntimeEnvironment.getApplication(), PushOpenActivity::class.java)
            .putExtra("key1", json.replace("notice", "offer")))
        val second = started.nextStartedActivity
        assertTrue(second.extras!!.keySet().any { second.extras!!.get(it).toString().contains("https://h5.example/h5/offer") })
        controller.pause().stop().destroy()

        // FlutterBoost is set up only now, before the Flutter route is opened.
        FlutterBootInit.init()
        val flutter = Robolectric.buildActivity(PushOpenActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            PushOpenActivity::class.java).putExtra("key1", """{"route":"/notification","isNative":"0"}""")).setup()
        FlutterJobsTest.flutterPageOpens(flutter.get(), "/notification").pause().stop().destroy()
        flutter.pause().stop().destroy()
    }

    private fun awaitAnalytics(event: String) {
        // Tries at most 200 rounds of 25 ms, about 5 s, idling the looper each time.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (StubServer.analytics().any { it.contains(event) }) return
            Thread.sleep(25)
        }
        throw AssertionError("no $event at /sa: ${StubServer.analytics()}")
    }

    @Test
    fun launchAndCloseReachTheServer() {
        // An earlier test's SDK instance points at a server that is gone.
        SensorsDataAPI::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The start-up providers are created again for this application, as a new process would
        // create them.
        AppStart.installProviders(RuntimeEnvironment.getApplication())
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The launch event is awaited only after the agreement dialog is accepted.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_agree).performClick()
        awaitAnalytics(TrackEvent.APP_LAUNCH)

        splash.pause().stop()
        // The main looper's clock moves 31 s past stop before the close event is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        awaitAnalytics(TrackEvent.APP_CLOSE)
        splash.close()
    }
}
