/*
 * Sends calls on the com.hc.module_bridge method channel as Dart would, on the engine that
 * FlutterBootInit gives FlutterBoost, and checks the app's answers for the device id, platform
 * version, album save, image pick, pay and an unknown method. engine() must run first in each
 * channel test because it sets GlobalContext and initialises FlutterBoost. call then idles the
 * main looper until exactly one answer arrives. A separate test checks that LogUtils writes
 * messages to a dated file under the external cache, with phone numbers masked.
 */
package com.hc.intelli_easy.flutter_boot

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.hc.intelli_easy.init.GlobalContext
import com.idlefish.flutterboost.FlutterBoost
import com.orhanobut.logger.Logger
import com.zalneto.logger2.LogUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Alipay for Flutter, the com.hc.module_bridge utility methods, the recorder SDK's disk log. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlutterBridgeJobsTest {
    /**
     * A getter is used because Robolectric creates a new application for each test, so a stored
     * value would go stale.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun engine(): FlutterEngine {
        GlobalContext.setContext(app)
        FlutterBootInit.init()
        // FlutterBoost keeps its engine in a private field named engine, so reflection reads it
        // from the singleton.
        return FlutterBoost::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(FlutterBoost.instance()) as FlutterEngine
    }

    /** Sends a call as the Dart side does and waits (up to 10 s) for the app's answer. */
    private fun call(engine: FlutterEngine, method: String, args: Any? = null): Any? {
        // Every answer is collected, so the size check below also catches a second reply to one
        // call.
        val answers = mutableListOf<Any?>()
        engine.dartExecutor.sendFromDart("com.hc.module_bridge", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            // Errors and notImplemented are turned into strings, so one equality check compares
            // every kind of outcome.
            override fun error(code: String, message: String?, details: Any?) { answers += "error $code" }
            override fun notImplemented() { answers += "notImplemented" }
        })
        // If nothing answers within 10 s, the size check below fails with zero answers instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(1, answers.size)
        return answers[0]
    }

    @Test
    fun utilityMethodsAreAnsweredByTheAppsCallbackThenByThePlugin() {
        // ANDROID_ID is set before the engine starts, so getDeviceId returns exactly this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val engine = engine()
        assertEquals("a1b2c3d4", call(engine, "getDeviceId"))
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", call(engine, "getPlatformVersion"))
        // An empty filePath is answered with the string "0".
        assertEquals("0", call(engine, "saveToAlbum", mapOf("filePath" to "")))
        // An unknown method falls through both the app callback and the plugin to notImplemented.
        assertEquals("notImplemented", call(engine, "noSuchMethod"))
    }

    @Test
    fun chooseImageFromAlbumWithNoPickerAnswersNoAlbum() {
        val engine = engine()
        // A started activity is present while the call runs and is torn down after it. Robolectric
        // resolves no picker, so the answer is code -1 with an empty file list.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(mapOf("code" to -1, "msg" to "未找到可用相册", "files" to emptyList<Any>()),
            call(engine, "chooseImageFromAlbum", mapOf("maxCount" to 1)))
        controller.pause().stop().destroy()
    }

    @Test
    fun startPayAnswersNotPaid() {
        val engine = engine()
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        // No payment completes under Robolectric, so the answer for this order string is code "0".
        assertEquals(mapOf("code" to "0"), call(engine, "startPay", mapOf("codeUrl" to "app_id=1&biz_content=order")))
        controller.pause().stop().destroy()
    }

    @Test
    fun sdkLogGoesToTheDayFileMasked() {
        // The logger adapters and the initialized flag are reset so that init runs fresh even if
        // another test already initialised LogUtils.
        Logger.clearLogAdapters()
        LogUtils.initialized = false
        LogUtils.init(app)
        // The phone number is masked by keeping the first 3 and last 4 digits: 13812345678 becomes
        // 138****5678.
        LogUtils.logInfo("bound by %s", "13812345678")
        val dir = File(app.externalCacheDir, "log/SmartVox")
        val deadline = System.currentTimeMillis() + 10_000
        var text = ""
        // The write lands after logInfo returns, so the directory is re-read every 20 ms for up to
        // 10 s.
        while (!text.contains("bound by") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Only files named with the prefix, a yyyy-MM-dd date and .log count as day files.
            text = dir.listFiles()?.filter { it.name.matches(Regex("SmartVox_\\d{4}-\\d{2}-\\d{2}\\.log")) }
                ?.joinToString { it.readText() }.orEmpty()
        }
        assertTrue(text, text.contains("bound by 138****5678"))
        assertTrue(LogUtils.listLogFiles(app).isNotEmpty())
        // This resets the state again so that later tests start with no adapters and an
        // uninitialised LogUtils.
        Logger.clearLogAdapters()
        LogUtils.initialized = false
    }
}
