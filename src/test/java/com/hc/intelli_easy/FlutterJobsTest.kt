/*
 * Checks the paths between native screens and FlutterBoost: Flutter pages opened from the home web
 * page and from Flutter, web pages pushed from Dart, the login events Flutter sends, the one-tap
 * login request and the youth-mode message. FlutterBootInit.init runs before each test so that
 * FlutterBoost.instance() exists. The engine property reaches FlutterBoost's private engine, so
 * tests can play the Dart side with sendFromDart or catch what native code sends to Dart.
 * flutterPageOpens is the shared check: it builds the activity that the source activity last
 * started and confirms that it is resumed and that its only visible text is the route.
 */
package com.hc.intelli_easy

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.hc.intelli_easy.databinding.BottomTabBinding
import com.hc.intelli_easy.flutter_boot.CustomFlutterBoostActivity
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.flutter_boot.TransparencyPageActivity
import com.hc.intelli_easy.login.LoginActivity
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.splash.SplashActivity
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import com.hc.intelli_easy.webview.handleMessage.JsCallNativeImpFragment
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.FlutterBoostRouteOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Youth mode, Flutter one-tap login, Flutter pages from the home page and web pages from Flutter, the native login screen. */
@RunWith(RobolectricTestRunner::class)
class FlutterJobsTest {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The address is set before any test, so code that reads the intelli_easy.server
            // property reaches the address that StubServer.start returns.
            System.setProperty("intelli_easy.server", StubServer.start())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()

        /** Starts the Flutter container that [from] asked for, as the system does, and checks that it runs and shows [route]. */
        @Suppress("UNCHECKED_CAST")
        fun flutterPageOpens(from: Activity, route: String, container: Class<out Activity> = CustomFlutterBoostActivity::class.java): ActivityController<Activity> {
            // Idling first lets a posted start request run, so nextStartedActivity can see it.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent it returns, so each call checks one start.
            val intent = shadowOf(from).nextStartedActivity
            assertEquals(container.name, intent.component!!.className)
            val page = Robolectric.buildActivity(container as Class<Activity>, intent).setup()
            // The lifecycle monitor confirms that setup reached RESUMED and that the container did
            // not close itself on creation.
            assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(page.get()))
            assertFalse(page.get().isFinishing)
            assertEquals(listOf(route), AppStart.visibleTexts(page.get().window.decorView))
            return page
        }
    }

    /**
     * The private field is read by reflection on each access, from whatever
     * FlutterBoost.instance() returns at that time.
     */
    private val engine
        get() = FlutterBoost::class.java.getDeclaredField("engine")
            .apply { isAccessible = true }.get(FlutterBoost.instance()) as FlutterEngine

    @Before
    fun setUp() = FlutterBootInit.init()

    @Test
    fun flutterPagesOpenFromTheHomePageAndOpenWebPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Accepting the agreement dialog lets the splash screen go on; MainActivity is then built
        // from what AppLaunchTest.nextStarted returns for the splash screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_agree).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, AppLaunchTest.nextStarted(splash)).setup()
        val home = main.get().supportFragmentManager.fragments.single { it is TitleAndSidebarFragment }
        // The web view's AndroidBridge interface is called directly with a jumpToPage message for
        // /myFile, as the page's script would send it.
        val webView = (home.childFragmentManager.findFragmentByTag("web_fragment") as WebFragment).binding.webView
        (shadowOf(webView).getJavascriptInterface("AndroidBridge") as JsCallNativeImpFragment)
            .handleMessage("""{"data":{"action":"jumpToPage","callbackName":"","parameters":{"route":"/myFile"}}}""")
        val page = flutterPageOpens(main.get(), "/myFile")
        // With opaque(false) the route is expected in TransparencyPageActivity and not in the
        // default container, as the next line checks.
        FlutterBoost.instance().open(FlutterBoostRouteOptions.Builder().pageName("/panel").opaque(false).build())
        val panel = flutterPageOpens(page.get(), "/panel", TransparencyPageActivity::class.java)

        // Plays the Dart side: sends pushNativeRoute for the web page on the router channel and
        // returns the OpenNewWeb that the started SecondWebActivity carries under WEBVIEW_URL.
        fun pushNativeRoute(barType: String): OpenNewWeb {
            val arguments = mapOf("url" to "https://h5.example/notes", "title" to "Notes", "barType" to barType)
            engine.dartExecutor.sendFromDart(FlutterBoost.ROUTER_CHANNEL, MethodCall("pushNativeRoute", mapOf("pageName" to "web", "arguments" to arguments)), null)
            val web = shadowOf(panel.get()).nextStartedActivity
            assertEquals(SecondWebActivity::class.java.name, web.component!!.className)
            return web.getParcelableExtra("WEBVIEW_URL", OpenNewWeb::class.java)!!
        }
        // With barType 2 the transparent Flutter page stays open; with barType 1, below, it
        // finishes.
        assertEquals("https://h5.example/notes" to "Notes", pushNativeRoute("2").let { it.url to it.title })
        assertFalse(panel.get().isFinishing)
        pushNativeRoute("1")
        assertTrue(panel.get().isFinishing)
        // Controllers are torn down from the last opened to the first.
        listOf(panel, page, main).forEach { it.pause().stop().destroy() }
    }

    @Test
    fun hideLoginLoadingFromFlutterOpensTheLoginPage() {
        // A bare Activity is enough to host the listeners; a login of 1 with canOneLogin false is
        // expected to start the Flutter /login page.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        JumpFlutterUtils.registerFlutterEventListeners(controller.get())
        FlutterBoost.instance().sendEventFromFlutter("hideLoginLoading", hashMapOf<String, Any>("login" to "1", "canOneLogin" to false))
        flutterPageOpens(controller.get(), "/login").pause().stop().destroy()
        controller.pause().stop().destroy()
        JumpFlutterUtils.unregisterFlutterEventListeners(controller.get())
    }

    @Test
    fun loginLoadingFromFlutterShowsOnTheHomeScreenOpenNowNotOnADestroyedOne() {
        // Listeners that an earlier test's screen left registered are taken back as their screen would.
        JumpFlutterUtils::class.java.getDeclaredField("listenersContext").apply { isAccessible = true }.get(JumpFlutterUtils)
            ?.let { JumpFlutterUtils.unregisterFlutterEventListeners(it as Context) }
        SpUtil.putBoolean("user_agreement_agreed", true)
        // A first MainActivity is created and destroyed, so the event comes after one home screen
        // is already gone.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        FlutterBoost.instance().sendEventFromFlutter("showLoginLoading", hashMapOf<String, Any>("show" to true))
        // The dialog's context wraps an activity; its base context must be the second, live
        // MainActivity.
        assertSame(second.get(), (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
        second.pause().stop().destroy()
    }

    @Test
    fun loginButtonAsksFlutterForOneTapLogin() {
        val toFlutter = mutableListOf<String>()
        // Takes the place of the Dart side and records every method that native code sends on
        // FlutterBoost's event channel.
        engine.dartExecutor.setDartMethodCallHandler(FlutterBoost.EVENT_CHANNEL) { call, _ -> toFlutter += call.method }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnLogin).performClick()
        // One tap sends exactly one oneLogin call and shows a dialog, which is dismissed before
        // teardown.
        assertEquals(listOf("oneLogin"), toFlutter)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        controller.pause().stop().destroy()
    }

    @Test
    fun youthModeFromFlutterHidesTheHardwareTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().findViewById<View>(R.id.mainActivityFl).parent as ViewGroup
        // The bottom tab bar is found among the siblings of mainActivityFl by its include id and
        // bound, to reach tabHardware.
        val tabs = BottomTabBinding.bind((0 until root.childCount).map(root::getChildAt).first { it.id == R.id.bottomTabLayoutInclude })
        assertEquals(View.VISIBLE, tabs.tabHardware.visibility)
        var answered = false
        // Plays the Dart side: youthModeDidChange with open set to 1 on the com.hc.module_bridge
        // channel; the Result records a success answer from native.
        engine.dartExecutor.sendFromDart("com.hc.module_bridge", MethodCall("youthModeDidChange", mapOf("open" to "1")),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        // The answer and the tab change are checked only after the main looper has been drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answered)
        // Youth mode is both stored under youth_mode_enabled and applied by hiding the hardware
        // tab.
        assertTrue(SpUtil.getBoolean("youth_mode_enabled", false))
        assertEquals(View.GONE, tabs.tabHardware.visibility)
        controller.pause().stop().destroy()
    }
}
