package com.hc.intelli_easy

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.hc.intelli_easy.databinding.BottomTabBinding
import com.hc.intelli_easy.flutter_boot.CustomFlutterBoostActivity
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.login.LoginActivity
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.JumpFlutterUtils
import com.hc.intelli_easy.utils.SpUtil
import com.idlefish.flutterboost.FlutterBoost
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** J09 youth mode, J44 Flutter one-tap login, J50 opening a Flutter page, J56 the native login screen. */
@RunWith(RobolectricTestRunner::class)
class FlutterJobsTest {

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

    private val engine
        get() = FlutterBoost::class.java.getDeclaredField("engine")
            .apply { isAccessible = true }.get(FlutterBoost.instance()) as FlutterEngine

    @Before
    fun setUp() = FlutterBootInit.init()

    private fun flutterPageOpened(from: Activity): Intent {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(CustomFlutterBoostActivity::class.java.name, intent.component!!.className)
        return intent
    }

    private fun Intent.route() = extras!!.keySet().map { extras!!.get(it) }.filterIsInstance<String>()

    @Test
    fun j50JumpToPageOpensTheFlutterContainer() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        JumpFlutterUtils.jumpFlutterPage("/points")
        assertTrue(flutterPageOpened(controller.get()).route().contains("/points"))
        controller.pause().stop().destroy()
    }

    @Test
    fun j44HideLoginLoadingFromFlutterOpensTheLoginPage() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        JumpFlutterUtils.registerFlutterEventListeners(controller.get())
        FlutterBoost.instance().sendEventFromFlutter("hideLoginLoading", hashMapOf<String, Any>("login" to true, "canOneLogin" to true))
        assertTrue(flutterPageOpened(controller.get()).route().contains("/login"))
        controller.pause().stop().destroy()
    }

    @Test
    fun j56LoginButtonAsksFlutterForOneTapLogin() {
        val toFlutter = mutableListOf<String>()
        engine.dartExecutor.setDartMethodCallHandler(FlutterBoost.EVENT_CHANNEL) { call, _ -> toFlutter += call.method }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(listOf("oneLogin"), toFlutter)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        controller.pause().stop().destroy()
    }

    @Test
    fun j09YouthModeFromFlutterHidesTheHardwareTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().findViewById<View>(R.id.mainActivityFl).parent as ViewGroup
        val tabs = BottomTabBinding.bind((0 until root.childCount).map(root::getChildAt).first { it.id == R.id.bottomTabLayoutInclude })
        assertEquals(View.VISIBLE, tabs.tabHardware.visibility)
        var answered = false
        engine.dartExecutor.sendFromDart("com.hc.module_bridge", MethodCall("youthModeDidChange", mapOf("open" to "1")),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answered)
        assertTrue(SpUtil.getBoolean("youth_mode_enabled", false))
        assertEquals(View.GONE, tabs.tabHardware.visibility)
        controller.pause().stop().destroy()
    }
}
