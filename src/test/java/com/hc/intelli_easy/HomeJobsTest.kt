package com.hc.intelli_easy

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.hc.intelli_easy.main.MainActivity
import com.hc.intelli_easy.utils.SpUtil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** J07 the home ad popup and J08 the mid-autumn popup, from the stand-in server once the update dialog is closed. */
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

    private fun nextPopup(): Dialog {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.ivCancel) != null }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no popup shown")
    }

    @Test
    fun j07j08LoggedInHomeShowsTheAdAndTheMidAutumnPopupInTurn() {
        SpUtil.putString("i_token_v1", "token-1")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val update = nextPopup()
        assertEquals(true, update.findViewById<View>(R.id.btnUpdate) != null)
        update.findViewById<View>(R.id.ivCancel).performClick()
        controller.pause().resume()

        val seen = mutableSetOf<String>()
        repeat(2) {
            val popup = nextPopup()
            seen += if (popup.findViewById<View>(R.id.ivBg) != null) "ad" else if (popup.findViewById<View>(R.id.lottieBg) != null) "autumn" else "other"
            popup.findViewById<View>(R.id.ivCancel).performClick()
        }
        assertEquals(setOf("ad", "autumn"), seen)
        controller.pause().stop().destroy()
    }
}
