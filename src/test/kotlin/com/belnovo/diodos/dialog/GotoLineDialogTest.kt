/*
 * Covers the two modes of GotoLineDialog. Given a current line, a line count and a callback, it is
 * a go-to-line prompt with range checking. Given only a context, it shows memory figures in the
 * same view fields, which then hold other widgets.
 */
package com.belnovo.diodos.dialog

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.view.MemoryRingView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The editor's go-to-line prompt (job 21) and the memory panel it also serves (job 17). */
@RunWith(AppTestRunner::class)
class GotoLineDialogTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)

    @Test
    fun lineOutsideTheFileIsRefused() {
        val lines = mutableListOf<Int>()
        val dialog = GotoLineDialog(context, 3, 40) { lines.add(it) }.apply { show() }
        val input = dialog.findViewById<EditText>(R.id.line_input)
        assertEquals("3", input.text.toString())
        // Empty, non-numeric, 0 and 41 each set an error on the input layout; the bad value labels
        // the assertion.
        for (bad in listOf("", "x", "0", "41")) {
            input.setText(bad)
            dialog.btnConfirm.performClick()
            assertNotNull(bad, (dialog.lineInputLayout as TextInputLayout).error)
        }
        assertTrue(dialog.isShowing)
        // The spaces are trimmed, and 40 is accepted as the last line, passed to the callback, and
        // closes the dialog.
        input.setText(" 40 ")
        dialog.btnConfirm.performClick()
        assertEquals(listOf(40), lines)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun memoryPanelShowsTheAppAndACoreThatIsNotRunning() {
        val dialog = GotoLineDialog(context).apply { show() }
        // The memory rows fill in asynchronously, so this idles the looper and sleeps 20 ms per
        // try, for up to 100 tries, until the container has children.
        repeat(100) {
            if ((dialog.lineInput as ViewGroup).childCount == 0) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
        // In this mode lineInputLayout holds two children and lineInput at least two rows, and
        // btnConfirm is a MemoryRingView whose centre text must be set.
        assertEquals(2, (dialog.lineInputLayout as ViewGroup).childCount)
        assertTrue((dialog.lineInput as ViewGroup).childCount >= 2)
        assertTrue((dialog.btnConfirm as MemoryRingView).centerValue!!.isNotEmpty())
        dialog.findViewById<View>(R.id.btn_close).performClick()
        assertFalse(dialog.isShowing)
    }
}
