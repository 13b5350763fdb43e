package com.hc.intelli_easy.network

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.Button
import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UpdateDialog
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** The app's network code against the backend stand-in, pointed at it by the intelli_easy.server setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendStandInTest {
    private class Presenter : BasePresenter<IView>()

    private val presenter = Presenter()
    private val repository by lazy { AppNetworkRepository() }

    @Before
    fun setUp() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        System.setProperty("intelli_easy.server", StubServer.start())
        try {
            NetUrlManager.initNetworkConfig()
        } finally {
            System.clearProperty("intelli_easy.server")
        }
        SpUtil.putString("i_token_v1", "token-a")
        presenter.attachView(object : IView {})
    }

    @After
    fun tearDown() {
        presenter.detachView()
        StubServer.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> call(block: suspend () -> T): T? {
        var result: T? = null
        var error: String? = null
        val job: Job? = presenter.request(false, block, { result = it }, { error = it })
        idleUntil { job!!.isCompleted }
        assertNull(error)
        return result
    }

    @Test
    fun checkVersionReachesTheServerAndTheUpdateDialogDownloadsTheNewerApk() {
        val data = call { repository.checkVersion() }!!.data!!
        assertEquals("2.0.0", data.verNo)
        assertTrue(data.updateUrl, data.updateUrl.startsWith(NetworkConfig.basePrivacy + "/files/"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val apk = File(activity.externalCacheDir, "app.apk")
        val dialog = UpdateDialog(activity, data)
        dialog.show(data)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isShowing())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnUpdate).performClick()
        idleUntil { !dialog.isShowing() }

        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        ZipFile(apk).use { assertEquals("2.0.0", it.getInputStream(it.getEntry("version.txt")).reader().readText()) }
    }

    @Test
    fun aRenamedAndADeletedSessionShowInTheNextList() {
        val before = call { repository.getSessionList() }!!.data
        val renamed = before[0].sessionId
        val deleted = before[1].sessionId

        assertEquals(200, call { repository.updateSessionTitle(renamed, "Renamed plan") }!!.code)
        assertEquals(200, call { repository.deleteSession(deleted) }!!.code)

        val after = call { repository.getSessionList() }!!.data
        assertEquals("Renamed plan", after.first { it.sessionId == renamed }.title)
        assertFalse(after.any { it.sessionId == deleted })
        assertEquals(before.size - 1, after.size)
    }

    @Test
    fun anUploadedImageComesBackAsAUrlServingTheSameBytes() {
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeBytes(bytes) }

        val response = call { repository.uploadImage(file, SpUtil.getToken()) }!!
        assertEquals(200, response.code)

        val url = response.data as String
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun anExpiredTokenGetsTheExpiryCodes() {
        StubServer.expireToken("token-a")

        assertEquals(602, call { repository.getAgentConfigList() }!!.code)
        var error: String? = null
        val job = presenter.request(false, { repository.getSessionList() }, { }, { error = it })
        idleUntil { job!!.isCompleted }
        assertNotNull(error)
        assertTrue(error, error!!.contains("401"))
    }
}
