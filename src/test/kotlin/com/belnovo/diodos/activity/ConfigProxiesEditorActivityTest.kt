/*
 * Tests the proxies editor against a real stored profile. One test calls
 * buildMergedOverrideContent directly on an activity that was never started. The other loads a
 * two-proxy profile, reorders it through the drag callback, then edits a proxy in the form
 * activity and hands the form's result back by hand. Both tests read the saved YAML back with the
 * EditorProfiles helpers and compare proxy names in order. Every check is wrapped in until,
 * because loading and saving finish asynchronously.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 23 and 24: the proxies list of a profile, reordered and edited through the form, written back. */
@RunWith(AppTestRunner::class)
class ConfigProxiesEditorActivityTest {
    /**
     * The fixture has two proxies and a group G that lists both. After a reorder, the first three
     * names in the text are therefore the two proxies followed by G.
     */
    private val yaml = """
        proxies:
          - {name: a, type: ss, server: 127.0.0.1, port: 1, cipher: aes-128-gcm, password: x}
          - {name: b, type: ss, server: 127.0.0.1, port: 2, cipher: aes-128-gcm, password: x}
        proxy-groups:
          - {name: G, type: select, proxies: [a, b]}
        rules:
          - MATCH,G
    """.trimIndent()

    /**
     * Returns every word after "name: " in order of appearance, across proxies and groups alike,
     * so the fixture yields a, b, G. Only word characters are captured, so a name with a dash or
     * space would be cut short.
     */
    private fun names(text: String) = Regex("name: (\\w+)").findAll(text).map { it.groupValues[1] }.toList()

    @Test
    fun aProxyDeletedUnderAnOverrideListingProxiesStaysDeleted() {
        // The activity is built but not created, so only the merge method is exercised here, not
        // the screen.
        val editor = Robolectric.buildActivity(ConfigProxiesEditorActivity::class.java).get()
        // Only the first of the three texts lists b. The merged result must still list a and then
        // b and carry a delete marker, so the removal is kept as an explicit entry instead of
        // vanishing.
        val merged = editor.buildMergedOverrideContent(
            "proxies:\n  - {name: a, port: 1}\n  - {name: b, port: 2}\n",
            "proxies:\n  - {name: a, port: 1}\n",
            "proxies:\n  - {name: a, port: 9}\n"
        )!!
        assertEquals(listOf("a", "b"), names(merged))
        // The merged text is passed as the message so a failure shows what was produced.
        assertTrue(merged, merged.contains("__delete__: true"))
    }

    @Test
    fun orderIsPersistedAndAnEditedProxyLandsInTheYaml() {
        val uuid = profileWith(yaml)
        val editor = open(ConfigProxiesEditorActivity::class.java, uuid)
        // The proxies load after the activity starts, so the test waits until both are listed.
        until { editor.proxies.size == 2 }
        assertEquals(listOf("a", "b"), editor.proxies.map { it.name })

        // Sort mode: dragging b above a and letting go writes the new order.
        editor.findViewById<View>(R.id.btn_sort).performClick()
        val list = editor.recyclerView
        // A RecyclerView creates view holders only once it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The callback is built directly and its onMove and clearView are called by hand instead
        // of simulating touches. Moving the holder at position 1 onto position 0 must be accepted,
        // so onMove returns true.
        val drag = DragAndSwipeCallback(editor, 0f, Paint(), null, 0, 0)
        val first = list.findViewHolderForAdapterPosition(0)!!
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(1)!!, first))
        // clearView ends the drag. Ending the drag is what writes the order, so the file is
        // checked only after this call.
        drag.clearView(list, first)
        // take(3) covers proxies b and a and the group G that follows them.
        until { names(content(uuid)).take(3) == listOf("b", "a", "G") }
        // Wait for the overlay to hide, so the write has finished before the second click leaves
        // sort mode.
        until { editor.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        editor.findViewById<View>(R.id.btn_sort).performClick()

        // Tapping a row opens the form on that proxy; a taken name is refused, a new port saved.
        ConfigProxiesRowCallback(editor, 0).invoke(editor.proxies.indexOfFirst { it.name == "a" })
        // The tap must have started the proxy form for a result.
        val started = shadowOf(editor).nextStartedActivityForResult
        assertEquals(ConfigProxyEditActivity::class.java.name, started.intent.component!!.className)
        val form = Robolectric.buildActivity(ConfigProxyEditActivity::class.java, started.intent).setup().get()
        val fields = mutableListOf<EditText>()
        // Walks the form's view tree depth first and gathers every EditText. The fields are then
        // picked by their current text, not by id.
        fun collect(v: View) { if (v is EditText) fields.add(v) else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(form.findViewById(R.id.proxy_fields_container))
        // The name field is the one holding "a". The port field below is the one holding "1".
        val name = fields.first { it.text.toString() == "a" }
        name.setText("b")
        form.findViewById<View>(R.id.btn_save).performClick()
        // Renaming a to b, which already exists, must keep the form open and show the
        // duplicate-name toast.
        assertFalse(form.isFinishing)
        assertEquals(form.getString(R.string.config_group_edit_duplicate_proxy), ShadowToast.getTextOfLatestToast())

        name.setText("a")
        fields.first { it.text.toString() == "1" }.setText("8443")
        form.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(form.isFinishing)
        val result = shadowOf(form)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The editor's result handling is driven by hand with the form's result code and data,
        // which triggers the write.
        shadowOf(editor).receiveResult(started.intent, result.resultCode, result.resultIntent)
        until { content(uuid).contains("8443") }
        val saved = content(uuid)
        // The earlier reorder survives the edit, and b keeps its port 2.
        assertEquals(listOf("b", "a", "G"), names(saved).take(3))
        assertTrue(saved.contains("port: 2"))
    }
}
