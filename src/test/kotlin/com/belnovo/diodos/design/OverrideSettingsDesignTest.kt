/*
 * Drives the Override settings screen under Robolectric through its rendered text. It finds the
 * speed-test URL row by its title, opens the row's dialog and picks a preset. It then checks the
 * chosen URL twice: in the row's summary, and in the persisted override after the activity is torn
 * down. The rows and the stored override appear asynchronously, so the helpers poll. They also
 * walk the view tree, so the test relies on displayed texts rather than on the list's view ids.
 */
package com.belnovo.diodos.design

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import kotlin.io.withClash

@RunWith(AppTestRunner::class)
class OverrideSettingsDesignTest {
    /**
     * Polls done through settle and fails the test when settle reports false.
     */
    private fun until(done: () -> Boolean) {
        if (settle(200, done)) return
        throw AssertionError("condition not reached")
    }

    /**
     * Lists every TextView under v, depth first in child order; v counts if it is a TextView
     * itself, and other leaf views add nothing.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun preferenceRowEditsTheOverrideThatIsSavedOnLeaving() {
        val controller = Robolectric.buildActivity(OverrideSettingsActivity::class.java).setup()
        val activity = controller.get()
        val title = activity.getString(R.string.speed_test_url)
        // The row is looked up afresh on each call, because it is only drawn after setup returns.
        val row = { texts(activity.window.decorView).firstOrNull { it.text.toString() == title } }
        until { row() != null }
        // The DSL drew a category header and a clickable row whose summary says "don't modify".
        assertEquals(true, texts(activity.window.decorView).any { it.text.toString() == activity.getString(R.string.speed_test) })
        var clickable: View = row()!!
        // The title is a plain TextView. Climbing parents to the first view with a click listener
        // reaches the whole row, whose texts also include the summary.
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        assertEquals(listOf(title, activity.getString(R.string.dont_modify)), texts(clickable).map { it.text.toString() }.filter { it.isNotEmpty() })
        clickable.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.url_cloudflare).isChecked = true
        dialog.findViewById<View>(R.id.btn_save).performClick()
        val url = "https://cp.cloudflare.com/generate_204"
        // Saving in the dialog rewrites the row's summary in place to the preset URL.
        assertEquals(true, texts(clickable).any { it.text.toString() == url })

        // The override is saved on leaving the screen, so the activity is taken down before the
        // stored value is checked.
        controller.pause().stop().destroy()
        until {
            // Each outer poll starts a fresh IO query of the Persist slot and waits for it in the
            // inner loop. The outer loop therefore retries until one query returns the new
            // testUrl.
            @Suppress("OPT_IN_USAGE") val q = GlobalScope.async(Dispatchers.IO) { withClash { queryOverride(Clash.OverrideSlot.Persist) } }
            until { q.isCompleted }
            @Suppress("OPT_IN_USAGE") q.getCompleted().testUrl == url
        }
    }
}
