/*
 * Opens UserAgentDialog with a current value and checks which radio starts checked and what
 * reaches the callback on confirm. A value exactly equal to a preset selects that preset's radio.
 * Any other value selects the custom radio and fills the custom input.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The User-Agent dialog of the network and converter settings (jobs 43, 52). */
@RunWith(AppTestRunner::class)
class UserAgentDialogTest {
    private val chosen = mutableListOf<String>()

    private fun open(current: String) =
        UserAgentDialog(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme), current) { chosen.add(it) }.apply { show() }

    @Test
    fun presetsMatchExactlyAndAnEmptyCustomValueIsRefused() {
        // This value equals a preset string exactly, so its radio is checked and confirming
        // returns it unchanged.
        val preset = open("clash-verge/v1.6.6")
        assertEquals(R.id.radio_clash_verge, preset.findViewById<RadioGroup>(R.id.radio_group).checkedRadioButtonId)
        preset.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals(listOf("clash-verge/v1.6.6"), chosen)

        val custom = open("my-agent/1.0")
        val group = custom.findViewById<RadioGroup>(R.id.radio_group)
        val input = custom.findViewById<EditText>(R.id.custom_input)
        assertEquals(R.id.radio_custom, group.checkedRadioButtonId)
        assertEquals("my-agent/1.0", input.text.toString())
        // A custom value of only spaces counts as empty: the input shows an error and the dialog
        // stays open.
        input.setText("   ")
        custom.findViewById<View>(R.id.btn_confirm).performClick()
        assertNotNull(input.error)
        assertTrue(custom.isShowing)
        // Picking a preset hides the custom field, and confirming returns that preset's fixed
        // string instead of the custom text.
        group.check(R.id.radio_diodos)
        assertEquals(View.GONE, custom.findViewById<View>(R.id.custom_input_layout).visibility)
        custom.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("meta/Diodos/ClashMetaForAndroid", chosen.last())
    }
}
