/*
 * Points the app's network code at StubServer, a local backend, by setting the intelli_easy.server
 * system property only around NetUrlManager.initNetworkConfig, then drives real presenters end to
 * end. DrawerPresenter is built after the URLs are set and reports to a recording view. drawer()
 * and idleUntil turn its asynchronous callbacks into return values by idling the main looper. The
 * tests follow a version check into UpdateDialog's APK download and retry, a rename and a delete
 * seen in the next session list, an image upload read back by its URL, and an expired token that
 * closes the drawer and notifies Flutter.
 */
package com.hc.intelli_easy.network

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.Button
import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.R
import com.hc.intelli_easy.base.BasePresenter
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.main.MainContract
import com.hc.intelli_easy.main.MainPresenter
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.UpdateDialog
import com.hc.intelli_easy.webview.fragment.sidebar.DrawerContract
import com.hc.intelli_easy.webview.fragment.sidebar.DrawerPresenter
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.util.zip.ZipFile
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /** Records what DrawerPresenter hands its view. */
    private class DrawerView : DrawerContract.View {
        /**
         * Each callback appends one entry in call order; error callbacks include their message.
         */
        val events = mutableListOf<String>()
        /**
         * Holds the today list from the latest showSessionList; the month list is dropped.
         */
        var today: List<SessionItem> = emptyList()
        override fun showSessionList(todayList: List<SessionItem>, monthList: List<SessionItem>) { today = todayList; events += "list" }
        override fun onDeleteSessionSuccess() { events += "deleted" }
        override fun onDeleteSessionError(msg: String) { events += "error $msg" }
        override fun onBatchDeleteSessionsSuccess(sessionIds: List<String>) { events += "batch deleted" }
        override fun onBatchDeleteSessionsError(msg: String) { events += "error $msg" }
        override fun onUpdateSessionTitleSuccess(sessionId: String, newTitle: String) { events += "renamed" }
        override fun onUpdateSessionTitleError(msg: String) { events += "error $msg" }
        override fun onLoadMoreHistorySessions(sessions: List<SessionItem>, hasMore: Boolean) { events += "more" }
        override fun onLoadMoreHistoryError(msg: String) { events += "error $msg" }
        override fun errorCloseDrawer() { events += "closed" }
        override fun onGetAgentConfigListSuccess(configs: List<AgentConfigItem>) { events += "agents" }
        override fun onGetAgentConfigListError(msg: String) { events += "error $msg" }
    }

    private val drawerView = DrawerView()
    private lateinit var drawer: DrawerPresenter

    @Before
    fun setUp() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        // The property is read only during init. It is cleared in finally so later tests get the
        // production URLs even if init throws.
        System.setProperty("intelli_easy.server", StubServer.start())
        try {
            NetUrlManager.initNetworkConfig()
        } finally {
            System.clearProperty("intelli_easy.server")
        }
        // The token is stored under the preference key i_token_v1 before any request; expireToken
        // later invalidates this exact value.
        SpUtil.putString("i_token_v1", "token-a")
        // As in the app, the presenter's repository is made after the URLs are set.
        drawer = DrawerPresenter().apply { attachView(drawerView) }
    }

    @After
    fun tearDown() {
        drawer.detachView()
        StubServer.stop()
    }

    /**
     * Polls for up to 10 s, then asserts, so a condition that never holds fails here instead of
     * hanging.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /** Runs one DrawerPresenter call and waits for the view's next callback. */
    private fun drawer(action: DrawerPresenter.() -> Unit): String {
        // Counting events first makes the wait end only on a new entry. If several arrive in one
        // idle, only the last is returned.
        val seen = drawerView.events.size
        drawer.action()
        idleUntil { drawerView.events.size > seen }
        return drawerView.events.last()
    }

    /** The main screen's version check, answered by the server. */
    private fun checkedVersion(): VersionCheckResponse {
        var data: VersionCheckResponse? = null
        // A fresh MainPresenter gets a view that stores the response; data is non-null once
        // idleUntil passes.
        MainPresenter().apply {
            attachView(object : MainContract.View {
                override fun checkVersionResponse(response: VersionCheckResponse) { data = response }
            })
            checkVersion()
        }
        idleUntil { data != null }
        return data!!
    }

    @Test
    fun checkVersionReachesTheServerAndTheUpdateDialogDownloadsTheNewerApk() {
        val data = checkedVersion()
        // The server advertises version 2.5.0.
        assertEquals("2.5.0", data.verNo)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = UpdateDialog(activity, data)
        dialog.show(data)
        assertTrue(dialog.isShowing())
        // Clicking update starts the download; the dialog closes only when the download finishes.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnUpdate).performClick()
        idleUntil { !dialog.isShowing() }

        // The finished download starts an install activity carrying the APK MIME type on the
        // application.
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file is a zip whose version.txt holds the same version the server
        // advertised.
        ZipFile(File(activity.externalCacheDir, "app.apk")).use {
            assertEquals("2.5.0", it.getInputStream(it.getEntry("version.txt")).reader().readText())
        }
    }

    @Test
    fun aFailedUpdateDownloadShowsTheUpdateButtonAgainForARetry() {
        val data = checkedVersion()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The suffix points the download at a path other than the advertised APK, so the download
        // fails.
        val missing = data.copy(updateUrl = data.updateUrl + ".missing")
        UpdateDialog(activity, missing).show(missing)
        val button = ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnUpdate)
        button.performClick()
        // The button is hidden while downloading and becomes visible again after the failure,
        // allowing a retry.
        idleUntil { button.visibility == View.VISIBLE }
    }

    @Test
    fun aSessionRenamedAndOneDeletedInTheDrawerShowInTheNextList() {
        // The first list must hold at least two sessions today: the first is renamed and the
        // second deleted.
        assertEquals("list", drawer { getSessionList() })
        val before = drawerView.today
        val renamed = before[0].sessionId
        val deleted = before[1].sessionId

        assertEquals("renamed", drawer { updateSessionTitle(renamed, "Renamed plan") })
        assertEquals("deleted", drawer { deleteSession(deleted) })

        assertEquals("list", drawer { getSessionList() })
        assertEquals("Renamed plan", drawerView.today.first { it.sessionId == renamed }.title)
        assertFalse(drawerView.today.any { it.sessionId == deleted })
        // Exactly one session fewer: the rename added none and the delete removed one.
        assertEquals(before.size - 1, drawerView.today.size)
    }

    @Test
    fun anUploadedImageComesBackAsAUrlServingTheSameBytes() {
        // The bytes follow index times 7 truncated to a byte, for example index 40 gives 280,
        // stored as 24.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        val presenter = object : BasePresenter<IView>() {}.apply { attachView(object : IView {}) }
        var response: ApiResponse<Any>? = null
        var error: String? = null

        // Positional form: no common loading, the upload call, the result callback, then the
        // failure callback.
        presenter.request(false, { AppNetworkRepository().uploadImage(file, SpUtil.getToken()) }, { response = it }, { error = it })
        idleUntil { response != null || error != null }
        assertNull(error)
        assertEquals(200, response!!.code)

        // The response data is the URL string. A plain OkHttpClient fetches it so that the check
        // does not depend on the app's own client setup.
        val served = OkHttpClient().newCall(Request.Builder().url(response!!.data as String).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }

    @Test
    fun anExpiredTokenClosesTheDrawerAndTellsFlutterTheTokenIsOutOfDate() {
        val flutterCalls = mutableListOf<String>()
        // JumpFlutterUtils keeps the channel of the first engine it sees, so an engine already set is kept.
        val engine = FlutterBootInit.flutterEngine ?: FlutterEngine(RuntimeEnvironment.getApplication()).also { FlutterBootInit.flutterEngine = it }
        // Records the method name of each call the app sends to Dart on the bridge channel.
        engine.dartExecutor.setDartMethodCallHandler("com.hc.module_bridge") { call, _ -> flutterCalls += call.method }
        // From here the server rejects token-a, the token stored in setUp.
        StubServer.expireToken("token-a")

        // The expired token reaches errorCloseDrawer, not an error callback.
        assertEquals("closed", drawer { getSessionList() })
        // Exactly one Flutter call is sent, tokenOutOfDate.
        assertEquals(listOf("tokenOutOfDate"), flutterCalls)
    }
}
