package com.hc.intelli_easy

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubdevice.RecorderDevice
import stubserver.StubServer
import java.io.File
import java.lang.reflect.Modifier

/**
 * The start: does the host's part and no more. It starts the backend stand-in, points the app's setting at it,
 * puts the recorder stand-in in reach, launches the launcher activity that the manifest names (Robolectric has built
 * the Application from the manifest), drives the main looper, prints the visible texts of the screen it reaches and
 * saves a screenshot under target/.
 * Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            System.setProperty("intelli_easy.server", StubServer.start())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            StubServer.stop()
        }

        /** The visible texts under [view], in drawing order. */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /**
         * What a device does for a new process before the app starts and Robolectric leaves out (robolectric#8461):
         * it creates the content providers that the manifest declares; of them, the start-up ones (ML Kit's, then
         * androidx.startup's) are created here. Robolectric keeps one process for every test, so the start-up
         * singletons that an earlier test's application made are dropped first.
         */
        fun installProviders(app: Application) {
            for (singleton in listOf(AppInitializer::class.java, MlKitContext::class.java)) {
                singleton.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == singleton }
                    .forEach { it.isAccessible = true; it.set(null, null) }
            }
            val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            for (provider in listOf(MlKitInitProvider::class.java, InitializationProvider::class.java)) {
                Robolectric.buildContentProvider(provider).create(declared.single { it.name == provider.name })
            }
        }

        fun screenshot(view: View, name: String): File {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        installProviders(context)
        // The recorder (a device) in reach of the phone, holding two recordings.
        val recorder = RecorderDevice("REC-NOTE-0001234", "REC-NOTE-0001234", "00:11:22:33:44:55", false)
            .hold(1700000001, ByteArray(48_000) { (it % 251).toByte() }).hold(1700000002, ByteArray(16_000) { (it % 241).toByte() })
            .start(context)
        println("Recorder stand-in: ${recorder.name} advertising")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val name = context.packageManager.resolveActivity(launch, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        val screen = if (dialog != null && dialog.isShowing) dialog.window!!.decorView else activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}" + if (screen !== activity.window.decorView) " with a dialog" else "")
        visibleTexts(screen).forEach { println("  $it") }
        println("Screenshot: ${screenshot(screen, "start-" + activity.javaClass.simpleName).absolutePath}")
    }
}
