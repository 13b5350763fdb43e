/*
 * Tests run on Robolectric against a stub HTTP server started once per class. Its address reaches
 * the app through a system property. Agreement state lives in SpUtil, so each test writes it first
 * or relies on its absence. nextStarted lets a test wait until the splash screen, which navigates
 * off the main thread, starts its next activity. The offline test downloads through the stub and
 * then relaunches the splash and main screens to see the staged version take over.
 */
package com.hc.intelli_easy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.hc.intelli_easy.databinding.BottomTabBinding
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.init.App
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.network.NetworkConfig
import com.hc.intelli_easy.splash.SplashActivity
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.webview.offline.OfflinePackageStore
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.FlutterEngine
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.io.File
import java.security.Permission

/** Process start, the user-agreement gate, the offline package at launch, the bottom tabs and their login gate. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    companion object {
        private lateinit var server: String

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start()
            // The first test checks that NetworkConfig's URLs begin with this address.
            System.setProperty("intelli_easy.server", server)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()

        /** The next activity that [from] starts, waiting for the splash screen's navigation off the main thread. */
        fun nextStarted(from: Activity): Intent {
            // Polls up to 200 times at 25 ms intervals, about five seconds. Each round drains the
            // main looper so that posted navigation can run.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(from).nextStartedActivity?.let { return it }
                Thread.sleep(25)
            }
            // Fails the test when nothing was started within that time.
            throw AssertionError("no activity started")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Reads FlutterBoost's private engine field by reflection to reach its Dart executor.
     */
    private fun flutterEngine() = FlutterBoost::class.java.getDeclaredField("engine")
        .apply { isAccessible = true }.get(FlutterBoost.instance()) as FlutterEngine

    @Test
    fun appStartsTheSdksOnlyWithConsentAndPointsAtTheServer() {
        assertTrue(NetworkConfig.baseApi.startsWith(server))
        // Without stored consent, the process start left push without a registration ID.
        assertTrue(JPushInterface.getRegistrationID(app).isNullOrEmpty())

        // Stores consent and reruns the application's onCreate, as a second process start would.
        // Registration must then exist.
        SpUtil.putBoolean("user_agreement_agreed", true)
        app.onCreate()

        assertFalse(JPushInterface.getRegistrationID(app).isNullOrEmpty())
        assertTrue(NetworkConfig.baseH5Url.startsWith(server))
    }

    @Test
    fun agreeingStoresConsentAndOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Clicks the agree button of the most recently shown dialog, which is the agreement
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_agree).performClick()

        // Agreeing opens MainActivity, persists the flag that later launches read, and registers
        // push.
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
        assertTrue(SpUtil.getBoolean("user_agreement_agreed", false))
        assertFalse(JPushInterface.getRegistrationID(app).isNullOrEmpty())
    }

    @Test
    fun theAgreementsLinksOpenTheirPagesAndTheDialogStays() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val text = dialog.findViewById<TextView>(R.id.tv_agreement)
        val spanned = text.text as Spanned
        // Each title is found in the spanned text and its ClickableSpan is clicked. The started
        // SecondWebActivity must carry basePrivacy plus the page path.
        for ((title, page) in listOf("《用户协议》" to "/terms-of-service.html", "《隐私政策》" to "/privacy-policy.html")) {
            val at = spanned.indexOf(title)
            // single fails unless exactly one clickable span covers the title.
            spanned.getSpans(at, at + title.length, ClickableSpan::class.java).single().onClick(text)
            val opened = shadowOf(splash).nextStartedActivity
            assertEquals(SecondWebActivity::class.java.name, opened.component!!.className)
            assertEquals(NetworkConfig.basePrivacy + page, opened.getParcelableExtra("WEBVIEW_URL", OpenNewWeb::class.java)!!.url)
        }
        // Following the links does not dismiss the dialog.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun decliningEndsTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var exitStatus: Int? = null
        // Records the exit status and throws, so an exit call in the decline path does not end the
        // test JVM. All other permission checks pass.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("exit")
            }

            override fun checkPermission(perm: Permission) {}
        })
        try {
            // The click is expected to throw from checkExit. The finally block removes the manager
            // so that later code exits normally.
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        // Declining finishes the splash, exits with status 0 and leaves consent unset.
        assertTrue(splash.isFinishing)
        assertEquals(0, exitStatus)
        assertFalse(SpUtil.getBoolean("user_agreement_agreed", false))
    }

    @Test
    fun aLaterLaunchSkipsTheDialog() {
        SpUtil.putBoolean("user_agreement_agreed", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, nextStarted(splash).component!!.className)
        // The check holds when no dialog was ever shown, which gives null, or when the latest one
        // is hidden.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
    }

    private fun homeUrl(main: MainActivity): String {
        // single fails unless exactly one TitleAndSidebarFragment is attached. The regex removes a
        // segment like ?_wv_reload=42 wherever it appears in the loaded URL.
        val home = main.supportFragmentManager.fragments.single { it is TitleAndSidebarFragment }
        // Without the cache-busting query that a reload of a file:// home adds.
        return shadowOf((home.childFragmentManager.findFragmentByTag("web_fragment") as WebFragment).binding.webView).lastLoadedUrl
            .replace(Regex("""\?_wv_reload=\d+"""), "")
    }

    /**
     * For version 1 this gives the file URI of filesDir/offline_pkg/1/dist/index.html followed by
     * #/h5/home?wait_load=1.
     */
    private fun offlineHome(version: String) =
        Uri.fromFile(File(app.filesDir, "offline_pkg/$version/dist/index.html")).toString() + "#/h5/home?wait_load=1"

    @Test
    fun firstLaunchInstallsTheBundledPackageAndADownloadedNewerOneWinsNextLaunch() {
        SpUtil.putBoolean("user_agreement_agreed", true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val main = Robolectric.buildActivity(MainActivity::class.java, nextStarted(splash.get())).setup()
        // On first launch the package installed and made active is version 1.
        assertEquals("1", OfflinePackageStore.getActiveVersion(app))
        assertEquals(offlineHome("1"), homeUrl(main.get()))

        // Closing the update offer starts the offline sync, which stages the server's newer package.
        var waits = 0
        // Runs up to 400 rounds of 25 ms, ten seconds in all. Each round drains the looper and
        // closes any showing dialog, stopping once a next version is staged.
        while (OfflinePackageStore.getNextVersion(app) == null && waits++ < 400) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.ivCancel)?.performClick()
            Thread.sleep(25)
        }
        // The stub's newer package is only staged here. The test checks the next slot, not the
        // active one.
        assertEquals("2", OfflinePackageStore.getNextVersion(app))
        // Both activities are closed so that the relaunch starts from a fresh splash and main
        // screen.
        main.close()
        splash.close()

        val again = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val next = Robolectric.buildActivity(MainActivity::class.java, nextStarted(again.get())).setup()
        // The relaunch loads version 2's home, so the staged package was promoted at start.
        assertEquals(offlineHome("2"), homeUrl(next.get()))
        next.close()
        again.close()
    }

    @Test
    fun tabsOneToThreeNeedAToken() {
        // The engine must exist first, because the handler below is set on its Dart executor.
        FlutterBootInit.init()
        val toFlutter = mutableListOf<String>()
        // Captures the method name of every call arriving on FlutterBoost.EVENT_CHANNEL.
        flutterEngine().dartExecutor.setDartMethodCallHandler(FlutterBoost.EVENT_CHANNEL) { call, _ -> toFlutter += call.method }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // The activity's own tab bar, beside the fragments' container (the home fragment holds another copy).
        val root = main.findViewById<View>(R.id.mainActivityFl).parent as ViewGroup
        // first takes the direct child with the tab layout id, which skips the copy inside the
        // home fragment.
        val tabs = BottomTabBinding.bind((0 until root.childCount).map(root::getChildAt).first { it.id == R.id.bottomTabLayoutInclude })
        val chat = tabs.tabChat
        val agent = tabs.tabAgent
        assertTrue(chat.isSelected)

        // Without a token, the click sends oneLogin to Flutter and the selection stays on chat.
        agent.performClick()
        assertEquals(listOf("oneLogin"), toFlutter)
        assertTrue(chat.isSelected)

        // With a token stored, the same click switches tabs.
        SpUtil.putString("i_token_v1", "token-1")
        agent.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(agent.isSelected)
        assertFalse(chat.isSelected)
        // The size is still 1, so the click with a token sent nothing more to Flutter.
        assertEquals(1, toFlutter.size)
        // Takes the activity through pause, stop and destroy.
        controller.pause().stop().destroy()
    }
}
