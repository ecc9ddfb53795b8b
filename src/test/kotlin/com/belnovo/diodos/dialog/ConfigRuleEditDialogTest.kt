/*
 * Tests ConfigRuleEditDialog, which splits an initial rule line into type, value, target and extra
 * fields and rebuilds the line on save. The rebuilt line goes to the callback, which appends it to
 * saved. Each open builds and shows a new dialog, and field and error read an input or a layout's
 * error by id. The cases walk through every check that holds a save back, the MATCH form that
 * drops the value, and the manual mode. Manual mode edits the whole line as text and opens by
 * itself for logical rules.
 */
package com.belnovo.diodos.dialog

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rule editor of the rules preview (job 27): the line is built from the fields, bad fields hold it back. */
@RunWith(AppTestRunner::class)
class ConfigRuleEditDialogTest {
    private val saved = mutableListOf<String>()

    /**
     * Only the names in the target list, DIRECT and Proxy, are accepted as targets; the Elsewhere
     * case depends on this.
     */
    private fun open(initial: String) = ConfigRuleEditDialog(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme), R.string.save, initial, false, listOf("DIRECT", "Proxy"), { saved.add(it) }, null,
    ).apply { show() }

    private fun ConfigRuleEditDialog.field(id: Int) = findViewById<EditText>(id)
    private fun ConfigRuleEditDialog.error(id: Int) = findViewById<TextInputLayout>(id).error

    @Test
    fun ruleLineIsBuiltFromTheFieldsAndBadFieldsAreRefused() {
        // The fourth field survives a target edit: GEOIP,LAN,DIRECT,no-resolve saves as
        // GEOIP,LAN,Proxy,no-resolve.
        val dialog = open("GEOIP,LAN,DIRECT,no-resolve")
        assertEquals("LAN", dialog.field(R.id.input_rule_value).text.toString())
        dialog.field(R.id.input_rule_target).setText("Proxy")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(listOf("GEOIP,LAN,Proxy,no-resolve"), saved)

        val form = open("DOMAIN-SUFFIX,example.com,DIRECT")
        val save = form.findViewById<View>(R.id.btn_save)
        // Elsewhere is not in the target list, so the target layout shows an error and nothing is
        // saved.
        form.field(R.id.input_rule_target).setText("Elsewhere")
        save.performClick()
        assertNotNull(form.error(R.id.input_rule_target_layout))
        form.field(R.id.input_rule_target).setText("DIRECT")
        // A comma in the value would split the line into extra fields, so a.com,b.com is refused.
        form.field(R.id.input_rule_value).setText("a.com,b.com")
        save.performClick()
        assertNotNull(form.error(R.id.input_rule_value_layout))
        form.field(R.id.input_rule_value).setText("")
        save.performClick()
        assertNotNull(form.error(R.id.input_rule_value_layout))
        // MATCH takes no value, so the empty value no longer blocks saving and the line becomes
        // MATCH,DIRECT.
        form.field(R.id.input_rule_type).setText("MATCH")
        save.performClick()
        assertNull(form.error(R.id.input_rule_value_layout))
        assertEquals("MATCH,DIRECT", saved.last())
        form.field(R.id.input_rule_type).setText("")
        save.performClick()
        assertNotNull(form.error(R.id.input_rule_type_layout))
        // Only the first save and the MATCH save got through; each refused attempt added nothing.
        assertEquals(2, saved.size)
    }

    @Test
    fun matchRuleLeavesOutAValueStillInTheField() {
        val dialog = open("DOMAIN,example.com,DIRECT")
        // example.com stays in the value field but is left out of the MATCH line.
        dialog.field(R.id.input_rule_type).setText("MATCH")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(listOf("MATCH,DIRECT"), saved)
    }

    @Test
    fun manualLineIsTheFieldsJoinedAndIsCheckedOnSave() {
        val dialog = open("DOMAIN,example.com,DIRECT")
        dialog.field(R.id.input_rule_extra).setText("no-resolve")
        // Switching to manual mode joins the four fields with commas into one editable line.
        dialog.findViewById<View>(R.id.btn_toggle_manual).performClick()
        val manual = dialog.field(R.id.input_rule_manual)
        assertEquals("DOMAIN,example.com,DIRECT,no-resolve", manual.text.toString())
        // A line with an empty value field fails the check on save, and the error shows on the
        // manual layout.
        manual.setText("DOMAIN,,DIRECT")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertNotNull(dialog.error(R.id.input_rule_manual_layout))
        // A logical rule with nested parentheses passes the manual check and is saved exactly as
        // typed.
        manual.setText("AND,((DOMAIN,a.com),(NETWORK,udp)),Proxy")
        dialog.findViewById<View>(R.id.btn_save).performClick()
        assertEquals(listOf("AND,((DOMAIN,a.com),(NETWORK,udp)),Proxy"), saved)

        val logical = open("OR,((DOMAIN,a.com),(DOMAIN,b.com)),DIRECT")
        // A logical initial line opens straight in manual mode, with the type field hidden.
        assertEquals(View.VISIBLE, logical.findViewById<View>(R.id.input_rule_manual_layout).visibility)
        assertEquals(View.GONE, logical.findViewById<View>(R.id.input_rule_type_layout).visibility)
    }
}
