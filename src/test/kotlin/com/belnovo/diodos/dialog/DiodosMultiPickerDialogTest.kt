/*
 * Opens DiodosMultiPickerDialog with three items and a preselection, then reads its rows, one
 * CheckBox each in list_container. It filters the rows, changes the checks and confirms, then
 * checks the row labels, the initial checks, the filter result and the order of the returned
 * picks.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The group editor's member picker (job 25): search hides rows, picks come back in order, stale picks stay listed. */
@RunWith(AppTestRunner::class)
class DiodosMultiPickerDialogTest {
    @Test
    fun searchFiltersRowsAndConfirmReturnsThePicks() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)
        val picked = mutableListOf<List<String>>()
        val items = listOf(DiodosMultiPickerDialog.Item("hk-01", "ss"), DiodosMultiPickerDialog.Item("jp-01", "vmess"), DiodosMultiPickerDialog.Item("DIRECT", null))
        // gone is preselected but is not among the items, so it gets its own row at the end,
        // already checked.
        DiodosMultiPickerDialog.show(context, "Proxies", items, listOf("gone", "jp-01")) { picked.add(it) }
        val dialog = ShadowDialog.getLatestDialog()
        val rows = dialog.findViewById<LinearLayout>(R.id.list_container).let { l -> (0 until l.childCount).map { l.getChildAt(it) as CheckBox } }
        // A row with a type shows the name, two spaces, a middle dot, two spaces and the type;
        // DIRECT has no type and shows only its name.
        assertEquals(listOf("hk-01  ·  ss", "jp-01  ·  vmess", "DIRECT", "gone"), rows.map { it.text.toString() })
        assertEquals(listOf(false, true, false, true), rows.map { it.isChecked })

        dialog.findViewById<TextView>(R.id.edit_filter).text = "VMESS"
        // The filter matched the type text regardless of case: VMESS matches vmess, so only jp-01
        // stays visible.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE), rows.map { it.visibility })
        rows[0].isChecked = true
        rows[3].isChecked = false
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        // Hidden rows can still be checked. The result lists the kept pick jp-01 before the newly
        // checked hk-01, and leaves out gone once it is unchecked.
        assertEquals(listOf(listOf("jp-01", "hk-01")), picked)
    }
}
