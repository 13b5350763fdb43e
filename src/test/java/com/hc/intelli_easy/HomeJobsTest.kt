/*
 * Runs MainActivity against the HTTP server from StubServer and checks its popups, its agent tab
 * and leaving it while a request is pending. nextPopup is the shared wait: it idles the main
 * looper and scans the shown dialogs until one with ivCancel is showing. The popup test stores a
 * token, closes the update dialog, then expects the ad popup and the autumn popup in either order.
 * The back test points the app at a server that holds every request and checks that no exception
 * reaches the main thread's handler.
 */
package com.hc.intelli_easy

import android.app.Dialog
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.hc.intelli_easy.databinding.BottomTabBinding
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.fragment.agent.AgentFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.utils.SpUtil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.sun.net.httpserver.HttpServer
import stubserver.StubServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Leaving the main screen during its version check, the agent catalogue's default pane, the home ad popup and the mid-autumn popup with its poster, from the stand-in server once the update dialog is closed. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {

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

    /**
     * Tries at most 400 rounds of 25 ms, about 10 s, before failing; each round idles the looper
     * so that posted callbacks run.
     */
    private fun nextPopup(): Dialog {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // Any showing dialog with an ivCancel view counts, so the update, ad and autumn popups
            // are all found by this one check.
            ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.ivCancel) != null }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no popup shown")
    }

    @Test
    fun loggedInHomeShowsTheAdAndTheMidAutumnPopupInTurn() {
        // A stored token under i_token_v1 puts the home screen in the logged-in state that the
        // test name refers to.
        SpUtil.putString("i_token_v1", "token-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val update = nextPopup()
        assertEquals(true, update.findViewById<View>(R.id.btnUpdate) != null)
        update.findViewById<View>(R.id.ivCancel).performClick()
        // Pausing and resuming runs the screen's resume path again once the update dialog is
        // closed.
        controller.pause().resume()

        val seen = mutableSetOf<String>()
        // The two popups go into a set, so their order does not matter; ivBg marks the ad and
        // lottieBg the autumn popup.
        repeat(2) {
            val popup = nextPopup()
            seen += if (popup.findViewById<View>(R.id.ivBg) != null) "ad" else if (popup.findViewById<View>(R.id.lottieBg) != null) "autumn" else "other"
            popup.findViewById<LottieAnimationView>(R.id.lottieBg)?.let { poster ->
                // The stand-in's animation: one solid shape the size of the poster.
                repeat(400) { if (poster.composition == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
                assertEquals(Rect(0, 0, 300, 400), poster.composition!!.bounds)
            }
            popup.findViewById<View>(R.id.ivCancel).performClick()
        }
        assertEquals(setOf("ad", "autumn"), seen)
        controller.pause().stop().destroy()
    }

    @Test
    fun backDuringAPendingVersionCheckClosesTheMainScreenQuietly() {
        // The latch holds each request for up to 10 s, so the version check is still pending when
        // back is pressed; the answer is then a 500 with no body.
        val release = CountDownLatch(1)
        // Port 0 takes any free port, which is read back from slow.address.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> release.await(10, TimeUnit.SECONDS); ex.sendResponseHeaders(500, -1); ex.close() }
            executor = Executors.newCachedThreadPool()
            start()
        }
        System.setProperty("intelli_easy.server", "http://127.0.0.1:${slow.address.port}")
        // Called again after the property changes, so that the app uses the held-request server.
        NetUrlManager.initNetworkConfig()
        // What would end the app: an exception that reaches the main thread's handler.
        val main = Thread.currentThread()
        val crashes = mutableListOf<Throwable>()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            controller.get().onBackPressed()
            assertTrue(controller.get().isFinishing)
            controller.close()
            // About 200 ms of idling gives anything posted after destroy a chance to run on the
            // main thread before the crash list is checked.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Restores the handler, releases the held request, stops the server and points the
            // property back at a fresh StubServer for the tests that follow.
            main.uncaughtExceptionHandler = handler
            release.countDown()
            slow.stop(0)
            System.setProperty("intelli_easy.server", StubServer.start())
        }
    }

    @Test
    fun agentTabLoadsTheFeatureListPage() {
        SpUtil.putString("i_token_v1", "token-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val root = main.findViewById<View>(R.id.mainActivityFl).parent as ViewGroup
        BottomTabBinding.bind((0 until root.childCount).map(root::getChildAt).first { it.id == R.id.bottomTabLayoutInclude })
            .tabAgent.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val agent = main.supportFragmentManager.fragments.single { it is AgentFragment }
        // The agent pane is the single WebFragment among the AgentFragment's children; its last
        // load must be the feature-list page.
        val pane = agent.childFragmentManager.fragments.filterIsInstance<WebFragment>().single()
        val loaded = shadowOf(pane.binding.webView).lastLoadedUrl
        assertTrue(loaded, loaded.contains("/h5/feature-list"))
        controller.pause().stop().destroy()
    }
}
