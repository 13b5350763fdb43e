/*
 * Drives SecondWebActivity under Robolectric with a plain Application, so each test sets
 * GlobalContext itself before building the activity. The first test opens a chat URL in the
 * WebFragment that TitleAndSidebarFragment holds under the tag web_fragment. It then posts an
 * OpenNewWeb with an empty URL on the default EventBus and checks that the same web view moves to
 * the home or offline page and that the activity finishes. The second test starts with an empty
 * URL and checks that back finishes the activity.
 */
package com.hc.intelli_easy

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.network.NetUrlManager
import com.hc.intelli_easy.webview.activity.second.SecondWebActivity
import com.hc.intelli_easy.webview.bean.OpenNewWeb
import com.hc.intelli_easy.webview.fragment.title_sidebar.TitleAndSidebarFragment
import com.hc.intelli_easy.webview.fragment.web_fragment.WebFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** New chat from a conversation page. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatJobsTest {

    @Test
    fun newChatLoadsTheHomePageAndClosesTheSecondPage() {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        // Runs after setContext; the second test leaves it out and never checks a loaded URL.
        NetUrlManager.initNetworkConfig()
        val intent = Intent(app, SecondWebActivity::class.java)
            .putExtra("WEBVIEW_URL", OpenNewWeb("http://127.0.0.1:1/h5/chat?sessionId=s1", barType = "2"))
        val controller = Robolectric.buildActivity(SecondWebActivity::class.java, intent).setup()
        // Draining the main looper lets the fragments attach and the first load run before
        // lastLoadedUrl is read.
        shadowOf(Looper.getMainLooper()).idle()
        val host = controller.get().supportFragmentManager.fragments.single { it is TitleAndSidebarFragment }
        val fragment = host.childFragmentManager.findFragmentByTag("web_fragment") as WebFragment
        assertTrue(shadowOf(fragment.binding.webView).lastLoadedUrl.contains("/h5/chat"))

        EventBus.getDefault().post(OpenNewWeb(""))
        shadowOf(Looper.getMainLooper()).idle()

        val loaded = shadowOf(fragment.binding.webView).lastLoadedUrl
        // The loaded URL is the failure message, so a failing run shows what was loaded instead.
        assertTrue(loaded, loaded.contains("/h5/home") || loaded.contains("offline"))
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun backLeavesASecondPageOpenedWithoutAUrl() {
        val app = RuntimeEnvironment.getApplication()
        GlobalContext.setContext(app)
        val intent = Intent(app, SecondWebActivity::class.java).putExtra("WEBVIEW_URL", OpenNewWeb(""))
        val controller = Robolectric.buildActivity(SecondWebActivity::class.java, intent).setup()
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
    }
}
