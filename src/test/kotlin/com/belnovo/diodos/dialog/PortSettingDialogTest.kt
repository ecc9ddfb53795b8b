/*
 * Shows PortSettingDialog with port 25500 and drives its input and confirm button, collecting
 * accepted ports in ports. It checks that a bad value is flagged only on confirm, that editing
 * clears the flag, and that a valid port closes the dialog.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The converter server's port dialog (job 52): only 1..65535 reaches the callback. */
@RunWith(AppTestRunner::class)
class PortSettingDialogTest {
    @Test
    fun portIsCheckedOnConfirmAndAnEditClearsTheError() {
        val ports = mutableListOf<Int>()
        val dialog = PortSettingDialog(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme), 25500) { ports.add(it) }
        dialog.show()
        val input = dialog.findViewById<EditText>(R.id.port_input)
        val confirm = dialog.findViewById<View>(R.id.btn_confirm)
        assertEquals("25500", input.text.toString())
        // Empty, 0, 65536 and a number beyond Int range each fail. No error may be present right
        // after setText, so each edit clears the previous error.
        for (bad in listOf("", "0", "65536", "99999999999")) {
            input.setText(bad)
            assertNull(dialog.portInputLayout.error)
            confirm.performClick()
            assertNotNull(bad, dialog.portInputLayout.error)
        }
        assertTrue(dialog.isShowing)
        // Spaces are trimmed before parsing, so 8080 is delivered once and the dialog closes.
        input.setText(" 8080 ")
        confirm.performClick()
        assertEquals(listOf(8080), ports)
        assertFalse(dialog.isShowing)
    }
}
