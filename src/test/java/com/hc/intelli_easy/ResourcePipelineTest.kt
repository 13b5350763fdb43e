/*
 * Inflates a committed layout through its generated view binding under the app theme, then checks
 * that the binding field, the view id, a string and an anim entry all resolve to matching
 * resources.
 */
package com.hc.intelli_easy

import android.app.Application
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import com.hc.intelli_easy.databinding.BottomTabBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The resource pipeline: committed ids, layouts, bindings and strings meet in the linked table. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcePipelineTest {

    @Test
    fun committedLayoutInflatesThroughItsBindingUnderTheAppTheme() {
        // Wrapping the application in the app theme gives the inflater the same theme the layout
        // is inflated under in the app.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.activityTheme)
        val binding = BottomTabBinding.inflate(LayoutInflater.from(context))

        // assertSame, not assertEquals: the binding field must be the very view that an id lookup
        // finds in the inflated tree.
        assertSame(binding.tabChatName, binding.root.findViewById<TextView>(R.id.tabChatName))
        assertTrue(context.getString(R.string.app_name).isNotEmpty())
        // The type and entry names are read back from the id, so these two checks fail if the id
        // points at any other resource.
        assertEquals("anim", context.resources.getResourceTypeName(R.anim.dialog_enter))
        assertEquals("dialog_enter", context.resources.getResourceEntryName(R.anim.dialog_enter))
    }
}
