/*
 * Adds a proxy provider through ConfigProviderEditActivity and checks that a non-HTTP URL is
 * refused. It then reorders the list in sort mode and checks that the new order is written to the
 * profile. The drag is driven through DragAndSwipeCallback directly: onMove swaps two holders, and
 * clearView, which ends the drag, leads to the write. The RecyclerView is measured and laid out by
 * hand so that view holders exist for positions 0 and 1.
 */
package com.belnovo.diodos.activity

import android.graphics.Paint
import android.view.View
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.activity.EditorProfiles.content
import com.belnovo.diodos.activity.EditorProfiles.field
import com.belnovo.diodos.activity.EditorProfiles.open
import com.belnovo.diodos.activity.EditorProfiles.profileWith
import com.belnovo.diodos.activity.EditorProfiles.saveForm
import com.belnovo.diodos.activity.EditorProfiles.until
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Job 26: a provider added through the provider form lands in its section; a bad URL is refused; the order is persisted. */
@RunWith(AppTestRunner::class)
class ConfigProvidersEditorActivityTest {
    @Test
    fun providerAddedThroughTheFormIsWrittenBadUrlRefusedAndOrderPersisted() {
        val uuid = profileWith(
            """
            proxy-providers:
              sub: {type: file, path: ./sub.yaml}
            proxy-groups:
              - {name: G, type: select, use: [sub]}
            rules:
              - MATCH,G
            """.trimIndent()
        )
        val editor = open(ConfigProvidersEditorActivity::class.java, uuid)
        until { editor.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        editor.findViewById<View>(R.id.btn_add_provider).performClick()
        saveForm(editor, ConfigProviderEditActivity::class.java) {
            val root = findViewById<View>(android.R.id.content)
            field(root, getString(R.string.config_provider_edit_name_label)).setText("remote")
            val url = field(root, "url")
            // An ftp URL is refused with the invalid-URL toast, while the http URL below is
            // accepted.
            url.setText("ftp://127.0.0.1/sub")
            findViewById<View>(R.id.btn_save).performClick()
            assertEquals(getString(R.string.config_provider_url_invalid), ShadowToast.getTextOfLatestToast())
            url.setText("http://127.0.0.1:1/sub")
            findViewById<View>(R.id.btn_save).performClick()
        }
        until { content(uuid).contains("remote") }
        val ast = ConfigAst.parse(content(uuid))!!
        // The new provider is appended after sub, and the existing order is kept.
        assertEquals(listOf("sub", "remote"), ast.getProviderNames("proxy-providers"))
        assertEquals("http://127.0.0.1:1/sub", ast.getProviderEntries("proxy-providers")[1].second["url"])

        // Sort mode: dragging remote above sub and letting go writes the new order.
        until { editor.providerEntries.size == 2 && editor.findViewById<View>(R.id.loading_overlay).visibility == View.GONE }
        editor.findViewById<View>(R.id.btn_sort).performClick()
        val list = editor.recyclerView
        // Measuring and laying out the list at a fixed 1080 by 1920 makes sure holders for the
        // first two rows are bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val drag = DragAndSwipeCallback(editor, 0f, Paint(), null, 0, 1)
        val first = list.findViewHolderForAdapterPosition(0)!!
        // Moving the holder at position 1 onto position 0 puts remote above sub. onMove returns
        // true when the move is taken.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(1)!!, first))
        // Letting go of the dragged holder ends the drag, and that is when the new order is
        // persisted.
        drag.clearView(list, first)
        // The write is asynchronous, so the test polls the profile until the provider names come
        // back as remote then sub.
        until { ConfigAst.parse(content(uuid))!!.getProviderNames("proxy-providers") == listOf("remote", "sub") }
    }
}
