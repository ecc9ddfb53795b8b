/*
 * Builds UpToDateDialog over DiodosListPickerDialog items, reads back each row's texts from
 * list_container, then taps a row. Each row is a LinearLayout of TextViews, and the callback
 * receives the position of the tapped row.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The list picker of the iPerf screen (job 55): rows with their tags and marks, a tap gives the row's index. */
@RunWith(AppTestRunner::class)
class UpToDateDialogTest {
    @Test
    fun tappedRowReportsItsIndex() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val picked = mutableListOf<Int>()
        // Two items are given a number, a title, a subtitle and a check flag; the middle one is
        // built from text alone with checked = true.
        val items = listOf(
            DiodosListPickerDialog.Item(12, "desk", "192.168.1.5:5201", false),
            DiodosListPickerDialog.Item("10 s", checked = true),
            DiodosListPickerDialog.Item(14, "Manual", "ignored", true),
        )
        val dialog = UpToDateDialog(context, "Server", items) { picked.add(it) }.apply { show() }
        val rows = dialog.findViewById<LinearLayout>(R.id.list_container)
        // Lists the texts of row i in child order, without filtering, so each list shows exactly
        // the TextViews the row holds.
        fun texts(i: Int) = (rows.getChildAt(i) as LinearLayout).let { r -> (0 until r.childCount).map { (r.getChildAt(it) as TextView).text.toString() } }
        assertEquals(listOf("desk", "192.168.1.5:5201"), texts(0))
        // A checked item with text alone is drawn as a single text prefixed with a check mark.
        assertEquals(listOf("✓ 10 s"), texts(1))
        // The third item shows only its title; its subtitle "ignored" is not drawn.
        assertEquals(listOf("Manual"), texts(2))
        // Tapping the third row reports index 2 and closes the dialog.
        rows.getChildAt(2).performClick()
        assertEquals(listOf(2), picked)
        assertFalse(dialog.isShowing)
    }
}
