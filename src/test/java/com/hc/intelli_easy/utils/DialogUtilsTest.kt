/*
 * Opens each DialogUtils dialog on a real AppCompatActivity under the app theme and drives it
 * through its views as a user would. setUp initialises GlobalContext and FlutterBoost and points
 * NetworkConfig at StubServer before the activity is built. ShadowDialog.getLatestDialog supplies
 * the dialog just shown. Each click idles the main looper so that posted callbacks run before the
 * assertions.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.hc.intelli_easy.FlutterJobsTest
import com.hc.intelli_easy.R
import com.hc.intelli_easy.flutter_boot.FlutterBootInit
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.HomeAdGeneralItem
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.bean.ShareVideoInfo
import com.hc.intelli_easy.webview.bean.ShareVideoParams
import com.hc.intelli_easy.webview.fragment.web_fragment.ShowNativeDialogJump
import com.hc.intelli_easy.webview.fragment.web_fragment.ShowNativeDialogNoop
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** Each DialogUtils dialog opens on its committed layout and runs its actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DialogUtilsTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication())
        FlutterBootInit.init()
        System.setProperty("intelli_easy.server", StubServer.start())
        NetUrlManager.initNetworkConfig()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so that the activity's views are inflated with it.
        controller.get().setTheme(R.style.activityTheme)
        activity = controller.setup().get()
    }

    /**
     * Fails at once if the latest dialog has already been dismissed.
     */
    private fun shown(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    private fun Dialog.click(id: Int) {
        // Idling after the click runs dismiss and callback work that the click posts to the main
        // thread.
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun confirmDialogRunsItsTwoButtons() {
        val events = mutableListOf<String>()
        DialogUtils.showConfirmDialog(activity, "标题", "内容", "去设置", "取消",
            onConfirm = { events += "confirm" }, onCancel = { events += "cancel" })
        val dialog = shown()
        assertEquals("内容", dialog.text(R.id.tvMessage))
        dialog.click(R.id.btnConfirm)
        // Confirming dismisses the dialog.
        assertFalse(dialog.isShowing)

        // With cancelBtnVisible false the cancel button is GONE. The confirm handler adds nothing,
        // so events keeps only the first confirm.
        DialogUtils.showConfirmDialog(activity, "标题", "内容", cancelBtnVisible = false, onConfirm = {})
        assertEquals(View.GONE, shown().findViewById<View>(R.id.btnCancel).visibility)
        shown().click(R.id.btnConfirm)
        DialogUtils.showConfirmDialog(activity, "标题", "内容", onCancel = { events += "cancel" })
        shown().click(R.id.btnCancel)
        // The confirm comes from the first dialog and the cancel from the third; the second adds
        // nothing.
        assertEquals(listOf("confirm", "cancel"), events)
    }

    @Test
    fun confirmDeleteDialogForAConversation() {
        var confirmed = false
        // true selects the conversation wording, seen in the title below.
        DialogUtils.showConfirmDeleteDialog(activity, true, { confirmed = true }, { })
        val dialog = shown()
        assertEquals(activity.getString(R.string.delete_conversation_title), dialog.text(R.id.tvTitle))
        dialog.click(R.id.btnConfirm)
        assertTrue(confirmed)
    }

    @Test
    fun editTitleDialogHandsBackTheTrimmedTitle() {
        var saved: String? = null
        DialogUtils.showEditTitleDialog(activity, "旧标题", onConfirm = { saved = it })
        val dialog = shown()
        // The counter shows the length out of 50: the old title has 3 characters and " 新标题 " has 5
        // with its spaces. The counter therefore counts untrimmed text, while onConfirm receives
        // the trimmed title.
        assertEquals("3/50", dialog.text(R.id.tvCount))
        dialog.findViewById<EditText>(R.id.etTitle).setText(" 新标题 ")
        assertEquals("5/50", dialog.text(R.id.tvCount))
        dialog.click(R.id.btnConfirm)
        assertEquals("新标题", saved)
    }

    @Test
    fun homeAdReportsAUserCloseAndIsNotShownWithoutAnImage() {
        val closes = mutableListOf<Boolean>()
        // Without an image, no dialog opens and onDismiss fires at once with false.
        DialogUtils.showHomeAdtDialog(activity, HomeAdGeneralItem(popupId = "1"), onDismiss = { closes += it })
        assertEquals(listOf(false), closes)

        // Port 1 is unreachable, so the image cannot load, yet the dialog still shows. Closing it
        // by ivCancel reports true.
        DialogUtils.showHomeAdtDialog(activity, HomeAdGeneralItem(popupId = "2", imageUrlForApp = "http://127.0.0.1:1/ad.png"),
            onDismiss = { closes += it })
        val dialog = shown()
        dialog.click(R.id.ivCancel)
        assertFalse(dialog.isShowing)
        assertEquals(listOf(false, true), closes)
    }

    @Test
    fun pointsDialogOpensThePointsPageForMembersAndGoesHome() {
        // As the home page's showNativeDialog hands it over: a member's button opens the Flutter points page.
        DialogUtils.showJifenBuzuDialog(activity, true, ShowNativeDialogNoop, ShowNativeDialogJump(Ref.BooleanRef().apply { element = true }))
        val dialog = shown()
        // For a member the button shows the buy-points text.
        assertEquals(activity.getString(R.string.buy_points_now), dialog.text(R.id.btnUpgradeText))
        dialog.click(R.id.btnUpgrade)
        // The click must open the Flutter page /points; the controller returned is torn down right
        // away.
        FlutterJobsTest.flutterPageOpens(activity, "/points").pause().stop().destroy()
        var home = false
        DialogUtils.showJifenBuzuDialog(activity, false, { home = true })
        // For a non-member the same button shows the upgrade text, and btnBackHome runs the home
        // callback.
        assertEquals(activity.getString(R.string.upgrade_vip), shown().text(R.id.btnUpgradeText))
        shown().click(R.id.btnBackHome)
        assertTrue(home)
    }

    @Test
    fun midAutumnPosterClickConfirmsAndDismisses() {
        val events = mutableListOf<String>()
        DialogUtils.showMidAutumnPopupDialog(activity, "http://127.0.0.1:1/popup.json",
            onConfirm = { events += "confirm" }, onDismiss = { events += "dismiss" })
        // The animation URL is unreachable, yet clicking the background runs onConfirm and then
        // onDismiss, in that order.
        shown().click(R.id.lottieBg)
        assertEquals(listOf("confirm", "dismiss"), events)
    }

    @Test
    fun userAgreementDialogRunsAgreeAndExit() {
        val events = mutableListOf<String>()
        DialogUtils.showUserAgreementDialog(activity, "请阅读《用户协议》", onAgree = { events += "agree" }, onExit = { events += "exit" })
        val dialog = shown()
        // The agreement text is shown as passed.
        assertEquals("请阅读《用户协议》", dialog.text(R.id.tv_agreement))
        dialog.click(R.id.btn_agree)
        DialogUtils.showUserAgreementDialog(activity, "x", onAgree = { events += "agree" }, onExit = { events += "exit" })
        shown().click(R.id.btn_disagree)
        assertEquals(listOf("agree", "exit"), events)
    }

    @Test
    fun youthModeAlertShowsOneAtATimeAndNotifiesOnce() {
        var notified = 0
        DialogUtils.showYouthModeNightAlert(activity) { notified++ }
        // While the night alert is showing, a second alert request is ignored: no new dialog is
        // created and its callback never runs.
        val first = shown()
        DialogUtils.showYouthModeUseTimeLimitAlert(activity) { notified++ }
        assertSame(first, ShadowDialog.getLatestDialog())
        assertEquals(activity.getString(R.string.youth_mode_night_title), first.text(R.id.tvTitle))
        first.click(R.id.btnConfirm)
        // Only the night alert's callback ran, once, on confirm.
        assertEquals(1, notified)
        DialogUtils.showYouthModeUseTimeLimitAlert(activity) { notified++ }
        // After the first alert is dismissed, a new alert opens.
        assertNotSame(first, shown())
    }

    @Test
    fun shareDialogShowsTheAskedPlatformsAndCopiesTheLink() {
        val codes = mutableListOf<String>()
        // Only "copy" is requested, so the other platform buttons, such as the WeChat one checked
        // below, are GONE.
        val params = ShareVideoParams(platforms = listOf("copy"), shareInfo = ShareVideoInfo(title = "t", url = "https://example.test/s/1"))
        DialogUtils.showShareDialog(activity, params) { codes += it }
        val dialog = shown()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.share_wx).visibility)
        dialog.click(R.id.share_link)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://example.test/s/1", clipboard.primaryClip!!.getItemAt(0).text)
        // The result code is delivered only after a further idle, so it is checked after the
        // clipboard.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("-1"), codes)
    }

    @Test
    fun shareDialogDownloadWithoutAVideoUrlDoesNothing() {
        // The share info has no video URL, so the download button leaves the same dialog showing
        // and opens nothing.
        DialogUtils.showShareDialog(activity, ShareVideoParams(platforms = listOf(), shareInfo = ShareVideoInfo(title = "t", url = "https://example.test/s/1"))) {}
        val dialog = shown()
        dialog.click(R.id.share_douyin)
        assertSame(dialog, shown())
    }

    @Test
    fun posterShareDialogReportsTheShareResult() {
        val codes = mutableListOf<String>()
        DialogUtils.showPosterShareDialog(activity, null) { codes += it }
        // The dispatched contact success is reported as "1", and closing the dialog afterwards
        // reports "-1", in that order.
        ShareCallbackDispatcher.dispatchContactSuccess("poster")
        shown().click(R.id.ivCancel)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("1", "-1"), codes)
    }
}
